package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;

/**
 * Implementations are what ValuePercentageConfiguration stores as its base value holder and
 * resolves by object ID during XML import.
 */
public interface ValuePercentageConfigurationOwner extends Identifiable, ValueHolder {

    /**
     * @return the owner to get the correct valueholder which can hold ValuePercentageConfiguration
     */
    ValuePercentageConfigurationOwner getParentValuePercentageOwner();

    @Override
    long getObjectID();

    @Override
    void scheduleModelEditEvent();

    ValuePercentageConfigurationContainer getValuePercentageConfigurationContainer();
}

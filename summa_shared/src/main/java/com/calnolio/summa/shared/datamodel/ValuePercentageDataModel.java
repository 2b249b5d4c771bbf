/*
 * Holds value-percentage configurations in a map model, keyed by transaction type object ID and
 * copied in once at construction.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;

import java.util.Map;

public class ValuePercentageDataModel extends MapDataModel {
    public ValuePercentageDataModel(DataModelGeneratorParameter dataModelGeneratorParameter,
                                    Map<Long, ValuePercentageConfigurationContainer> vpcConfigs) {
        super(dataModelGeneratorParameter);
        putAll(vpcConfigs);
    }

    public ValuePercentageConfigurationContainer getValuePercentageConfigurationContainer(long transactionTypeOID) {
        // The long argument is boxed to Long to match the map keys. A null result for an absent
        // key passes through the cast.
        return (ValuePercentageConfigurationContainer) get(transactionTypeOID);
    }
}

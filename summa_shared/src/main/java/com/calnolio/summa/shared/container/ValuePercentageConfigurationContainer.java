package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import java.io.Serializable;

/**
 * Configuration of how the value percentage is calculated and based on which value holder.
 */
public class ValuePercentageConfigurationContainer implements Serializable, Updatable {


    private byte viewType;
    // may be null
    private IdentifiableView baseValueHolder;
    private boolean derivedByParent;

    /**
     * Creates a container that behaves no differently to as if none was set.
     * @return a container with the not calculated view type
     *              and baseValueHolder = null
     * @param derivedByParent whether the configuration is derived by the parent
     */
    public static ValuePercentageConfigurationContainer createDefaultNotCalculated(boolean derivedByParent){
        // The base value holder is null here.
        return create((byte) 2, null, derivedByParent);
    }

    public static ValuePercentageConfigurationContainer create(byte viewType, IdentifiableView baseValueHolder, boolean derivedByParent){
        return new ValuePercentageConfigurationContainer(viewType, baseValueHolder, derivedByParent);
    }

    private ValuePercentageConfigurationContainer(byte viewType, IdentifiableView baseValueHolder, boolean derivedByParent){
        this.viewType = viewType;
        this.baseValueHolder = baseValueHolder;
        this.derivedByParent = derivedByParent;
    }

    /**
     * viewType and baseValueHolder are taken over as they are. Only derivedByParent is replaced.
     */
    public ValuePercentageConfigurationContainer createClone(boolean derivedByParent) {
        return create(viewType, baseValueHolder, derivedByParent);
    }

    public boolean isDerivedByParent() {
        return derivedByParent;
    }

    public void setDerivedByParent(boolean derivedByParent) {
        this.derivedByParent = derivedByParent;
    }

    public byte getViewType() {
        return viewType;
    }

    public IdentifiableView getBaseValueHolder() {
        return baseValueHolder;
    }

    public void setViewType(byte viewType) {
        this.viewType = viewType;
    }

    public void setBaseValueHolder(IdentifiableView baseValueHolder) {
        this.baseValueHolder = baseValueHolder;
    }

    @Override
    public void updateBy(Updatable updateSource) {
        // A source of any other Updatable type throws ClassCastException.
        ValuePercentageConfigurationContainer updateSourceContainer =
                (ValuePercentageConfigurationContainer) updateSource;

        viewType = updateSourceContainer.viewType;
        // The holder reference is shared with the source, not copied.
        baseValueHolder = updateSourceContainer.baseValueHolder;
        // derivedByParent is overwritten too. Use createClone to keep this container's own flag.
        derivedByParent = updateSourceContainer.derivedByParent;
    }
}

package com.calnolio.summa.shared.biintegration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

/**
 * A container for a slice element subtype that stores a
 * {@link IdentifiableView}. Since most dimension subsets are ID-based, this
 * class serves as container for them.
 */
public class IdentifiableSliceElementContainer implements SliceElementContainer<IdentifiableView> {

    private IdentifiableView idView;
    /**
     * Fixed at construction. setValue replaces only the view.
     */
    private final DimensionType dimensionType;

    public IdentifiableSliceElementContainer(DimensionType dimensionType, IdentifiableView idView) {
        this.dimensionType = dimensionType;
        this.idView = idView;
    }

    @Override
    public IdentifiableView getValue() {
        return this.idView;
    }

    @Override
    public DimensionType getDimensionType() {
        return this.dimensionType;
    }

    @Override
    public void setValue(IdentifiableView value) {
        this.idView = value;
    }

    @Override
    public boolean isValid() {
        // Only a non-null view counts as valid, and the view's content is not checked.
        return this.idView != null;
    }
}

/*
 * Slice element that holds one Period for the PERIOD dimension. It counts as valid once a period
 * is set.
 */
package com.calnolio.summa.shared.biintegration;

import com.calnolio.lisa.time.Period;

/**
 * Slice element container in which the value is represented by
 * a {@link Period}.
 */
public class PeriodSliceElementContainer implements SliceElementContainer<Period> {

    private Period period;

    public PeriodSliceElementContainer(Period period) {
        this.period = period;
    }

    @Override
    public Period getValue() {
        return this.period;
    }

    @Override
    public DimensionType getDimensionType() {
        // The dimension is not stored; it is always PERIOD.
        return DimensionType.PERIOD;
    }

    @Override
    public void setValue(Period period) {
        this.period = period;
    }

    @Override
    public boolean isValid() {
        // The empty container made by FinancialDimensionSubsetContainer starts with null, so it
        // stays invalid until setValue is called.
        return this.period != null;
    }
}

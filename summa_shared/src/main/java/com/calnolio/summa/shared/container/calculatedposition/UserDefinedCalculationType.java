/*
 * Stores user-entered monthly values for a time-series calculation, starting at firstMonth,
 * together with a visible window given by offset and length, a decimals count and the period
 * aggregation type. Instances are equal only to themselves. Since the name keeps its initial
 * value, all instances share one hash code, which stays consistent with that equality.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.PeriodAggregationType;

import java.util.Objects;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

public class UserDefinedCalculationType extends TimeSeriesCalculationType {

    public static int DECIMALS_DEFAULT = 5;

    private UIName name = UIName.DE("Monatswerte");

    private Month firstMonth;

    private long[] monthlyValues;

    private int visibleOffset;
    private int visibleLength;

    private int decimals;

    private PeriodAggregationType periodAggregationType;

    public UserDefinedCalculationType(Month firstMonth, long[] values, int visibleOffset, int visibleLength, int decimals, PeriodAggregationType periodAggregationType) {
        this.firstMonth = firstMonth;
        this.monthlyValues = values;
        this.visibleOffset = visibleOffset;
        this.visibleLength = visibleLength;
        this.decimals = decimals;
        this.periodAggregationType = periodAggregationType;
    }

    /**
     * Example: a 12-month range gives a zero-filled long[12], offset 0 and length 12 so the whole
     * range is visible, DECIMALS_DEFAULT decimals and SUM aggregation.
     */
    public UserDefinedCalculationType(@NotNull MonthRange monthRange) {
        this(monthRange.getFirstMonth(), new long[monthRange.getMonthCount()], 0, monthRange.getMonthCount(), DECIMALS_DEFAULT, PeriodAggregationType.SUM);
    }

    public Month getFirstMonth() {
        return firstMonth;
    }

    /**
     * Returns the stored array itself, so writes to it change this type's values directly.
     */
    public @NotNull long[] getMonthlyValues() {
        return monthlyValues;
    }

    public void setVisibleOffset(int visibleOffset) {
        this.visibleOffset = visibleOffset;
    }

    public int getVisibleOffset() {
        return visibleOffset;
    }

    public void setVisibleLength(int visibleLength) {
        this.visibleLength = visibleLength;
    }

    public int getVisibleLength() {
        return visibleLength;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setPeriodAggregationType(PeriodAggregationType periodAggregationType) {
        this.periodAggregationType = periodAggregationType;
    }

    public PeriodAggregationType getPeriodAggregationType() {
        return periodAggregationType;
    }

    @Override
    public @NotNull UIName getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}

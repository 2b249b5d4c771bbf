/*
 * Computes one value, and its per-month breakdown, from up to two value arrays: an actual part and
 * a planning part, each with its own period. giveType decides how getValue combines them. The end
 * value checks planning first, the start value checks actual first, and inc_dec adds the changes
 * of both. The result is computed once and cached, and that first computation can merge the actual
 * period into the planning period, which changes what the distribution methods see afterwards.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;

/**
 * Default implementation of a {@link ValueElement} combining an actual and a planning part.
 * All values are obtained with the element's <code>giveType</code>.
 */
public class DefaultValueArrayElement implements ValueElement {
    protected final GetTypeDimObject giveType;
    protected ValueArray actualValueArray;
    protected ValueArray planningValueArray;

    protected Period actualPeriod;
    protected Period planningPeriod;

    /**
     * Null until the first getValue, or set by the private constructor. addActualPart and
     * addPlanningPart do not clear it, so parts must be added before the first getValue.
     */
    protected Long cachedValue;

    public DefaultValueArrayElement(GetTypeDimObject giveType) {
        this.giveType = giveType;
    }

    public DefaultValueArrayElement(byte getType) {
        this(GetTypeDimObject.getObject(getType));
    }

    public DefaultValueArrayElement(byte getType, ValueArray valueArray, Period period, boolean actual) {
        this(GetTypeDimObject.getObject(getType), valueArray, period, actual);
    }

    /**
     * Puts the array and period into exactly one of the two parts, chosen by actual; the other
     * part stays null.
     */
    public DefaultValueArrayElement(GetTypeDimObject giveType, ValueArray valueArray, Period period, boolean actual) {
        this.giveType = giveType;
        if (actual) {
            this.actualValueArray = valueArray;
            this.actualPeriod = period;
        } else {
            this.planningValueArray = valueArray;
            this.planningPeriod = period;
        }
    }

    /**
     * Used by getClone. The supplied value becomes the cache, so getValue on the copy never
     * recomputes.
     */
    private DefaultValueArrayElement(GetTypeDimObject giveType, ValueArray actualValueArray,
            ValueArray planningValueArray, Period actualPeriod, Period planningPeriod, long value) {
        this.giveType = giveType;
        this.actualValueArray = actualValueArray;
        this.planningValueArray = planningValueArray;
        this.actualPeriod = actualPeriod;
        this.planningPeriod = planningPeriod;
        this.cachedValue = value;
    }

    DefaultValueArrayElement() {
        this.giveType = null;
    }

    public void addActualPart(ValueArray actualValueArray, Period actualPeriod) {
        this.actualValueArray = actualValueArray;
        this.actualPeriod = actualPeriod;
    }

    public void addPlanningPart(ValueArray planningValueArray, Period planningPeriod) {
        this.planningValueArray = planningValueArray;
        this.planningPeriod = planningPeriod;
    }

    @Override
    public long getValue() {
        if (cachedValue == null)
            cachedValue = computeValue();
        return cachedValue.longValue();
    }

    @Override
    public int getDecimalDigits() {
        // The actual array wins when present; with neither array set this throws
        // NullPointerException.
        return actualValueArray != null ? actualValueArray.getDecimalDigits() : planningValueArray.getDecimalDigits();
    }

    @Override
    public int getValueType() {
        return actualValueArray != null ? actualValueArray.getValueType() : planningValueArray.getValueType();
    }

    @Override
    public boolean isReceiving() {
        // Compares identity with the RECEIVING instance rather than checking a value.
        return this == RECEIVING;
    }

    @Override
    public boolean isUndefined() {
        return this == UNDEFINED;
    }

    @Override
    public boolean isUnlimited() {
        // Both Long.MAX_VALUE and Long.MIN_VALUE count as unlimited. getValue is cached, so the
        // second call does no further work.
        return getValue() == Long.MAX_VALUE || getValue() == Long.MIN_VALUE;
    }

    @Override
    public ValueElement getClone(long value) {
        // The RECEIVING and UNDEFINED instances are returned as they are, and the value is
        // ignored.
        if (isReceiving())
            return this;
        if (isUndefined())
            return this;
        return new DefaultValueArrayElement(giveType, actualValueArray, planningValueArray, actualPeriod,
                planningPeriod, value);
    }

    @Override
    public int getDistributionCount() {
        int count = 0;
        // Sums the months of both parts; a three-month actual period and a two-month planning
        // period give 5.
        if (actualPeriod != null) {
            count += actualPeriod.getMonthCount();
        }
        if (planningPeriod != null) {
            count += planningPeriod.getMonthCount();
        }
        return count;
    }

    @Override
    public long getDistributionValue(int distributionIndex) {
        // Indices below the actual month count address actual months, and the rest are shifted
        // past them into the planning period. With counts 3 and 2, index 4 reads the planning
        // period's month at offset 1.
        if (actualPeriod != null && distributionIndex < actualPeriod.getMonthCount()) {
            final Month month = actualPeriod.getFirstMonth().createPeriod(distributionIndex);
            return actualValueArray.getViewValue(month, giveType.getGetType());
        }
        // With no planning part, indices past the actual months give 0.
        if (planningPeriod == null)
            return 0L;
        if (actualPeriod != null)
            distributionIndex = distributionIndex - actualPeriod.getMonthCount();
        final Month month = planningPeriod.getFirstMonth().createPeriod(distributionIndex);
        return planningValueArray.getViewValue(month, giveType.getGetType());
    }

    private long computeValue() {
        // When the planning array already includes actual values, the two periods are joined into
        // the planning period and the actual part is dropped, so the span is read once from the
        // planning array. This change to the fields is permanent.
        if (planningPeriod != null && actualPeriod != null && planningValueArray != null
                && planningValueArray.includesActualTimeLevelValues()) {
            planningPeriod = planningPeriod.getJoin(actualPeriod);
            actualPeriod = null;
        }

        if (giveType != GetTypeDimObject.inc_dec) {
            // End value (type 25): the planning part is checked before the actual part.
            if (giveType == GetTypeDimObject.end) {
                if (planningPeriod != null) {
                    return planningValueArray.getViewValue(planningPeriod, (byte) 25);
                }
                if (actualPeriod != null) {
                    return actualValueArray.getViewValue(actualPeriod, (byte) 25);
                }
                throw new RuntimeException("");
            }
            // Start value (type 21): the actual part is checked before the planning part.
            if (giveType == GetTypeDimObject.start) {
                if (actualPeriod != null) {
                    return actualValueArray.getViewValue(actualPeriod, (byte) 21);
                }
                if (planningPeriod != null) {
                    return planningValueArray.getViewValue(planningPeriod, (byte) 21);
                }
                throw new RuntimeException("");
            }
            throw new RuntimeException("Unknown GiveType: " + giveType);
        }

        // inc_dec adds the type 23 change of each part that is present; with no part present it
        // gives 0.
        long value = 0;
        if (planningPeriod != null)
            value += planningValueArray.getViewValue(planningPeriod, (byte) 23);
        if (actualPeriod != null)
            value += actualValueArray.getViewValue(actualPeriod, (byte) 23);
        return value;
    }
}

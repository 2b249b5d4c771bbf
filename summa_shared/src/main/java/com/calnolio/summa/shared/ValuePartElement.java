package com.calnolio.summa.shared;

import com.calnolio.lisa.util.MathUtil;

/**
 * Calculates the value portion of two given ValueElements.
 */
public class ValuePartElement implements ValueElement {
    /**
     * Placeholder with value 0 and no operands. getValueType returns -1, and the receiving,
     * undefined and unlimited checks all return false.
     */
    public static ValuePartElement NO_CALCULATION = new ValuePartElement(0, null, null, 0);
    private final ValueElement numerator;
    private final ValueElement denominator;

    private final long value;
    private final int decimalDigits;

    /**
     * Calculates the percentage of the numerator relative to the denominator.
     * 
     * @param numerator The ValueElement which is the numerator of the calculation
     * @param denominator The ValueElement which is the denominator of the calculation
     * @param decimalDigits The number of decimal digits of the result
     * @param type The type of the the result:<br>
     *            0: no sign change<br>
     *            1: change every sign<br>
     *            2: change negative signs
     */
    public ValuePartElement(ValueElement numerator, ValueElement denominator, int decimalDigits, byte type) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.decimalDigits = decimalDigits;

        // A zero denominator gives 0 without applying the sign type. The denominator must be
        // non-null, and so must the numerator when the denominator is non-zero.
        if (denominator.getValue() == 0) {
            this.value = 0;
        } else {
            // Both operands are scaled to real numbers and divided. The ratio is multiplied by 100
            // for percent, then shifted by decimalDigits. For example, 1500 with 2 digits over
            // 6000 with 2 digits, at decimalDigits 1, gives 15 / 60 * 100 * 10 = 250, read as
            // 25.0.
            long result = MathUtil.round((1.0 * this.numerator.getValue() / Math.pow(10, this.numerator.getDecimalDigits()))
                    / (1.0 * this.denominator.getValue() / Math.pow(10, this.denominator.getDecimalDigits()))
                    * 100 * Math.pow(10, decimalDigits));
            if (type == 1) {
                this.value = -result;
            } else if (type == 2 && Double.compare(result, 0) < 0) {
                this.value = -result;
            } else {
                this.value = result;
            }
        }
    }

    private ValuePartElement(long value, ValueElement numerator, ValueElement denominator, int decimalDigits) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.value = value;
        this.decimalDigits = decimalDigits;
    }

    public long getValue() {
        return value;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public int getValueType() {
		// Only a missing numerator gives -1. The denominator is not consulted for the type.
		if (this.numerator == null) {
			return -1;
		}
        return numerator.getValueType();
    }

    public boolean isReceiving() {
        return numerator != null ? numerator.isReceiving() : (denominator != null ? denominator.isReceiving() : false);
    }

    public boolean isUndefined() {
        return numerator != null ? numerator.isUndefined() : (denominator != null ? denominator.isUndefined() : false);
    }

    public boolean isUnlimited() {
        return numerator != null ? numerator.isUnlimited() : (denominator != null ? denominator.isUnlimited() : false);
    }

    /**
     * Keeps the operands and digits but takes the given value as is. Nothing is recomputed from
     * the operands.
     */
    public ValueElement getClone(long value) {
        return new ValuePartElement(value, numerator, denominator, decimalDigits);
    }

    public long getDistributionValue(int distributionOffset) {
        return 0;
    }

    public int getDistributionCount() {
        return 0;
    }

}

package com.calnolio.summa.client.sections.journal.formbe.editors;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.shared.ValueElement;

/**
 * This immutable class represents numbers displayed in business events.
 *
 * It can either represent a number or the undefined value.
 */
public class FormValue {
    /**
     * Undefined values are passed through unchanged by combine and clone instead of being copied.
     */
    public static final FormValue UNDEFINED;

    static {
        UNDEFINED = new FormValue();
    }

    public static final byte AGGREGATION_TYPE_NONE = 0;
    public static final byte AGGREGATION_TYPE_SUM = 1;
    public static final byte AGGREGATION_TYPE_END = 2;

    private static final byte OPERATION_SUM = 1;
    private static final byte OPERATION_SUB = 2;
    private static final byte OPERATION_MUL = 3;
    private static final byte OPERATION_DIV = 4;

    /**
     * When true, value, decimals, percentage and showZero keep their default 0 or false.
     */
    private boolean undefined;

    /**
     * Carried through arithmetic and clone: any invalid operand makes the result invalid.
     */
    private boolean invalid;


    /**
     * Stored already scaled. A long of 12345 with 2 decimals is held as 123.45.
     */
    private double value;
    private int decimals;
    private boolean percentage;
    private boolean showZero;

    public FormValue(ValueElement element, boolean showZero) {
        // A receiving or undefined element yields an undefined value, and its digits are ignored.
        if (element.isReceiving() || element.isUndefined()) {
            undefined = true;
        } else {
            undefined = false;
            this.decimals = element.getDecimalDigits();
            // 1D forces floating-point division instead of long division.
            this.value = (1D * element.getValue()) / Math.pow(10, decimals);
            this.percentage = false;
            this.showZero = showZero;
        }
    }

    public FormValue(long value, int decimals, boolean percentage, boolean showZero) {
        this(value, decimals, percentage, showZero, false);
    }

    public FormValue(long value, int decimals, boolean percentage, boolean showZero, boolean invalid) {
        this.undefined = false;
        // Unlike the double constructors, no rounding is applied here.
        this.value = (1D * value) / Math.pow(10, decimals);
        this.decimals = decimals;
        this.showZero = showZero;
        this.percentage = percentage;
        this.invalid = invalid;
    }

    public FormValue(double value, int decimals, boolean percentage, boolean showZero) {
        this(value, decimals, percentage, showZero, false);
    }
    
    public FormValue(FormattedNumber value) {
    	// The value counts as a percentage only when it is a PercentageNumber. It goes through the
    	// rounding constructor.
    	this(value.doubleValue(), value.getDecimals(), (value instanceof PercentageNumber), value.isShowZero(), false);
    }

    public FormValue(double value, int decimals, boolean percentage, boolean showZero, boolean invalid) {
        this.undefined = false;
        // Rounded half up to the given decimals. For example, 1.23456 at 2 decimals gives 1.23,
        // and 0.125 gives 0.13.
        this.value = roundTo(value, decimals);
        this.decimals = decimals;
        this.showZero = showZero;
        this.percentage = percentage;
        this.invalid = invalid;
    }

    private FormValue() {
        this.undefined = true;
    }

    public boolean isUndefined() {
        return undefined;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public boolean isPercentage() {
        return percentage;
    }

    /**
     * Returns the currently used decimal format for this value.
     *
     * @return the number of decimal places used. Note that <b>no</b> bounds are checked!
     */
    public int getDecimals() {
        return decimals;
    }

    public boolean isShowZero() {
        return showZero;
    }

    public double getValue() {
        return value;
    }

    public FormValue sum(FormValue summand) {
        return combine(summand, OPERATION_SUM);
    }

    public FormValue sub(FormValue summand) {
        return combine(summand, OPERATION_SUB);
    }

    public FormValue mul(FormValue factor) {
        return combine(factor, OPERATION_MUL);
    }

    public FormValue div(FormValue divisor) {
        return combine(divisor, OPERATION_DIV);
    }

    /**
     * Returns a clone of the current instance using the given value.
     *
     * If the current instance is UNDEFINED, this instance will be returned. Otherwise a new
     * instance is built with the new value, using the same flags as this instance.
     *
     * @param value the new value to use
     *
     * @return a new value
     */
    public FormValue clone(double value) {
        // The undefined instance is returned as is rather than becoming a defined value.
        if (isUndefined()) return this;

        return new FormValue(value, getDecimals(), isPercentage(), isShowZero(), isInvalid());
    }
    
    /**
     * Sets the decimals on a new instance of the current.
     * @param decimals The intended number of decimals.
     * @return A new instance with adjusted decimals.
     */
    public FormValue setDecimals(int decimals) {
    	// The value is rounded again to the new count. For example, 1.25 at one decimal gives 1.3.
    	return new FormValue(value, decimals, percentage, showZero, invalid);
    }

    private FormValue combine(FormValue other, byte operation) {
        // Undefined operands win, so undefined propagates through any chain of operations.
        if (isUndefined()) return this;
        if (other.isUndefined()) return other;

        // The result takes the finer precision. For example, 1.5 (1 decimal) plus 2.25 (2
        // decimals) gives 3.75 with 2 decimals, and 1.25 times 1.25 gives 1.5625, stored as 1.56.
        int decimals = Math.max(getDecimals(), other.getDecimals());
        double value = calculate(getValue(), other.getValue(), operation);
        boolean showZero = isShowZero() || other.isShowZero();
        // The result is a percentage only if both operands are, while showZero is set if either
        // operand has it.
        boolean percentage = isPercentage() && other.isPercentage();
        boolean invalid = isInvalid() || other.isInvalid() || Double.isNaN(value) || Double.isInfinite(value);

        return new FormValue(value, decimals, percentage, showZero, invalid);
    }

    private double calculate(double num1, double num2, byte operation) {
        switch (operation) {
            case OPERATION_DIV: return num1 / num2;
            case OPERATION_MUL: return num1 * num2;
            case OPERATION_SUB: return num1 - num2;
            case OPERATION_SUM: return num1 + num2;
            // Only the four private operation codes are valid; any other code throws.
            default: throw new IllegalArgumentException(operation+"");
        }
    }

    private double roundTo(double value, int decimals) {
        // Math.round rounds halves toward positive infinity. For example, -0.125 at 2 decimals
        // gives -0.12.
        return Math.round(value * Math.pow(10, decimals)) / Math.pow(10, decimals);
    }
}

/*
 * Holds a series of fixed-point long values indexed by month and answers period queries from it. A
 * period becomes month indices counted from startMonth. The get type then selects the value before
 * the period, the value at its end, or their difference, and valueAt maps each index onto the
 * array with clamping. Custom serialization writes the transient fields in a fixed order through
 * HessianCompression, and getDoubleValue scales the longs by the decimal digits.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ln.base_util.HessianCompression;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.component.DoubleConstant;

import org.jetbrains.annotations.NotNull;

/**
 * A ValueArray implementation that maintains long[] primitive arrays.
 */
public final class DefaultValueArray extends ValueArray {
    private Month startMonth; // The Month that month indices are counted from
    private transient int startIndex; // The month index that corresponds to the first array element
    private transient long[] values;
    private transient int decimalDigits;
    private transient int valueType;
    /**
     * Not transient, so defaultWriteObject writes it. It is the sign flag getViewValue passes on;
     * getValues does not use it.
     */
    private boolean negated;

    public DefaultValueArray(int index, long[] values, Month startMonth, int decimalDigits, boolean negated, int valueType, Byte defaultGetType, int ytdStart) {
        super(defaultGetType, ytdStart);
        this.startMonth = startMonth;
        this.decimalDigits = decimalDigits;
        this.valueType = valueType;
        this.negated = negated;
        this.startIndex = index;
        this.values = values;
    }

    @Override
    public long getValue(Period period, byte getType) {
        // Indices count months from startMonth: a period starting two months after it gives
        // firstIndex 2.
        period = toYtdPeriod (period);
        final int firstIndex = period.getFirstMonth().subtract(startMonth);
        final int lastIndex = period.getLastMonth().subtract(startMonth);

        // apply overriding defaults
        if (defaultTransactionTypeGetType != null) {
            getType = defaultTransactionTypeGetType;
        }
        // Stored values are read as running totals, so type 23 returns the change over the period.
        // With startIndex 0, values {100, 150, 180} and indices 1 to 2, it gives 180 - 100 = 80.
        if (getType == 21) {
            return valueAt(firstIndex - 1);
        } else if (getType == 25) {
            return valueAt(lastIndex);
        } else if (getType == 23) {
            return valueAt(lastIndex) - valueAt(firstIndex - 1);
        }
        throw new IllegalArgumentException("Unknown getViewType: " + getType);
    }

    /**
     * Selects values the same way as the period variant, but uses periodID directly as the month
     * index, so type 23 yields the change within that single month.
     */
    @Override
    public long getValue(int periodID, byte getType) {
        // apply overriding defaults
        if (defaultTransactionTypeGetType != null) {
            getType = defaultTransactionTypeGetType;
        }
        if (getType == 21) {
            return valueAt(periodID - 1);
        } else if (getType == 25) {
            return valueAt(periodID);
        } else if (getType == 23) {
            return valueAt(periodID) - valueAt(periodID - 1);
        }
        throw new IllegalArgumentException("Unknown getViewType: " + getType);
    }

    @Override
    public long getViewValue(@NotNull Period period, byte getType) {
        return getSignedValue(period, getType, negated);
    }

    @Override
    public long[] getValues(Period[] periods, byte getType) {
        return collectValues(periods, getType, false);
    }

    @Override
    public long[] getViewValues(Period[] periods, byte getType) {
        // Goes through getViewValue for each period, so the negated flag is applied here, unlike
        // getValues, which collects raw values.
        long[] values = new long[periods.length];
        for (int i = 0; i < periods.length; i++)
        {
            values[i] = getViewValue(periods[i], getType);
        }
        return values;
    }

    @Override
    public int getDecimalDigits() {
        return decimalDigits;
    }

    @Override
    public int getValueType() {
        return valueType;
    }

    @Override
    public boolean hasValueArray() {
        // False both for a null array and for an empty one.
        return values != null && values.length > 0;
    }

    @Override
    public FormulaResult getFormulaValue(FormulaContext ctx) throws FormulaEvaluationException {
        // The context must be this hierarchy's Context. Without a period the periodID path is
        // used, and the view flag matters only when a period is present.
        Context valueCtx = (Context)ctx;
        if (valueCtx.hasPeriod()) {
            if (valueCtx.isGetViewValue()) {
                return new DoubleConstant(getDoubleViewValue(valueCtx.getPeriod(), valueCtx.getGetType()));
            }
            return new DoubleConstant(getDoubleValue(valueCtx.getPeriod(), valueCtx.getGetType()));
        }
        return new DoubleConstant(getDoubleValue(valueCtx.getPeriodID(), valueCtx.getGetType()));
    }

    @Override
    public final String toEditString(FormulaContext ctx) {
        return "SNH";
    }

    @Override
    public String toDisplayString(FormulaContext ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toPersistentString() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getPrecedence() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean includesActualTimeLevelValues()
    {
        // DefaultValueArrayElement reads this to decide whether to merge its actual period into
        // its planning period; false keeps the two separate.
        return false;
    }

    /**
     * The transient fields are written after the default fields, in the order startIndex,
     * decimalDigits, valueType, values.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        HessianCompression.writeInt(out, startIndex);
        HessianCompression.writeInt(out, decimalDigits);
        HessianCompression.writeInt(out, valueType);
        HessianCompression.writeLongArray(out, values);
    }
    /**
     * Mirrors writeObject, so the two read and write orders must stay identical or streams no
     * longer decode.
     */
    private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        this.startIndex = HessianCompression.readNextInt(in);
        this.decimalDigits = HessianCompression.readNextInt(in);
        this.valueType = HessianCompression.readNextInt(in);
        this.values = HessianCompression.readLongArray(in);
    }

    /**
     * Negates each element when asked; getValues passes false, so it returns raw values.
     */
    private long[] collectValues(Period[] periods, byte getType, boolean negated) {
        long[] values = new long[periods.length];
        for (int i = 0; i < periods.length; i++) {
            if (negated) {
                values[i] = -getValue(periods[i], getType);
            } else {
                values[i] = getValue(periods[i], getType);
            }
        }
        return values;
    }

    private long valueAt(int index) {
        // The array index is the month index minus startIndex. Indices before the array give 0 and
        // indices past it repeat the last element. For example, startIndex 3 with values {10, 20}
        // gives 0 for index 2, 20 for 4 and 20 for 7, and an empty array gives 0 for every index.
        final int dataArrayIndex = index - startIndex;
        if (dataArrayIndex < 0) {
            return 0;
        }
        if (dataArrayIndex < values.length) {
            return values[dataArrayIndex];
        }
        // Return the last element if period larger than elements
        return values.length > 0 ? values[values.length - 1] : 0;
    }

    /**
     * Converts a stored fixed-point value to a double; value type 3 uses two additional decimal digits.
     */
    @Override
    protected double getDoubleValue(long value) {
        // Example: value 12345 with two decimal digits gives 123.45, or 1.2345 when valueType is
        // 3.
        int digitCount = valueType == 3 ? decimalDigits + 2 : decimalDigits;
        return value / Math.pow(10, digitCount);
    }
}

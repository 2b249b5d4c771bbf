/*
 * Serves cumulative long values over a month range from two backing arrays: firstValues for
 * indices below splitIndex, and laterValues from splitIndex on. Past its end, each array repeats
 * its last entry. Period queries turn months into whole-array indices counted from startMonth.
 * getIndexValue then combines getArrayValue lookups into one of three get types: 21 takes the
 * value before an index, 25 the value at it, and 23 their difference. splitIndex is treated as a
 * fresh start, so a 23 query spanning it is summed part by part. getDoubleValue scales results to
 * doubles, and custom serialization compresses the transient fields.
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
 * Value array joined from two value arrays, the first one before and the second one from the split index on.
 */
public class JoinedValueArray extends ValueArray {

    /**
     * The seven transient fields are skipped by default serialization; writeObject and readObject
     * carry them in a fixed order.
     */
    private transient long[] firstValues;
    private transient long[] laterValues;
    private transient int startIndex;
    private transient int spanLength;
    private transient int splitIndex;
    private transient int decimalDigits;
    private transient int valueType;

    /**
     * startMonth and viewActual go through defaultWriteObject; startMonth is the month counted as
     * index 0 in every period lookup.
     */
    private Month startMonth;
    private boolean viewActual;

    public JoinedValueArray(int startIndex, int spanLength, int splitIndex, long[] firstValues, long[] laterValues,
                    Month startMonth, int decimalDigits, boolean viewActual, int valueType,
                    Byte defaultTransactionTypeGetType, int defaultViewTransactionType) {
        super(defaultTransactionTypeGetType, defaultViewTransactionType);
        this.startMonth = startMonth;
        this.decimalDigits = decimalDigits;
        this.valueType = valueType;
        this.viewActual = viewActual;
        this.startIndex = startIndex;
        this.spanLength = spanLength;
        this.splitIndex = splitIndex;
        // The arrays are kept by reference, so a caller changing them afterwards changes what this
        // object returns.
        this.firstValues = firstValues;
        this.laterValues = laterValues;
    }

    @Override
    public long getValue(Period period, byte getViewType) {
        // Both ends are counted in months from startMonth, after toYtdPeriod has adjusted the
        // period.
        period = toYtdPeriod(period);
        int startIdx = period.getFirstMonth().subtract(startMonth);
        int endIdx = period.getLastMonth().subtract(startMonth);

        // A non-null defaultTransactionTypeGetType replaces the requested type for every query.
        if (defaultTransactionTypeGetType != null) {
            getViewType = defaultTransactionTypeGetType;
        }

        if (getViewType == 21) {
            return getIndexValue(startIdx, getViewType);
        }
        if (getViewType == 25) {
            return getIndexValue(endIdx, getViewType);
        }
        if (getViewType == 23) {
            // Within one part the result is the value at endIdx minus the value before startIdx.
            if (startIdx >= splitIndex || endIdx < splitIndex) { //start and end index are in the same part of this JoinedValueArray
                return getIndexValue(endIdx, (byte) 25) - getIndexValue(startIdx, (byte) 21);
            } else { //start and end index are in different parts of this JoinedValueArray
                return getIndexValue(splitIndex-1, (byte) 25) - getIndexValue(startIdx, (byte) 21) +
                       getIndexValue(endIdx, (byte) 25) - getIndexValue(splitIndex, (byte) 21);
            }
        }
        throw new IllegalArgumentException("Unknown getViewType: " + getViewType);
    }

    @Override
    public long[] getValues(Period[] periods, byte getViewType) {
        // Each period goes through getValue on its own, so the type override applies to every
        // entry.
        long[] values = new long[periods.length];
        for (int i = 0; i < periods.length; i++) {
            values[i] = getValue(periods[i], getViewType);
        }
        return values;
    }

    /**
     * Special implementation which expects the index to be the index of the whole value array
     *
     * @param index       Index of value array
     * @param getViewType one of 21 (delta), 25 (total), 23 (total minus delta)
     *
     * @return value at index {@code index}
     */
    private long getIndexValue(int index, byte getViewType) {
        //Note: this method assumes that index-1 is the end index of the previous year and index is the first index of the next year
        if (getViewType == 21) {
            // At splitIndex the lookup does not step back into firstValues: it returns 0 when
            // spanLength is above zero or laterValues is empty, otherwise laterValues[0].
            if (index == splitIndex) {
                if (this.laterValues.length == 0 || spanLength > 0) {
                    return 0;
                } else {
                    return this.laterValues[0];
                }
            } else {
                // Elsewhere the value before an index is the entry at index - 1; index 8 reads
                // getArrayValue(7), which is 40 with main's data.
                return getArrayValue(index - 1);
            }
        }
        if (getViewType == 25) {
            return getArrayValue(index);
        }
        if (getViewType == 23) {
            // With main's data, index 10 gives 70 - 0 = 70.
            return getArrayValue(index) - getIndexValue(index, (byte) 21);
        }
        throw new IllegalArgumentException("Unknown getViewType: " + getViewType);
    }

    @Override
    public long getValue(int index, byte getViewType) {
        // Unlike the period overload, index is used directly as a whole-array index, and a 23
        // query gets no cross-split handling.
        if (defaultTransactionTypeGetType != null) {
            getViewType = defaultTransactionTypeGetType;
        }
        return getIndexValue(index, getViewType);
    }

    @Override
    public long getViewValue(@NotNull Period absoluteElementTimeLevelPeriod, byte defaultViewActual) {
        // The signed result comes from the inherited getSignedValue, given this array's viewActual
        // flag.
        return getSignedValue(absoluteElementTimeLevelPeriod, defaultViewActual, viewActual);
    }

    @Override
    public long[] getViewValues(Period[] absoluteElementTimeLevelPeriods, byte getViewType) {
        long[] values = new long[absoluteElementTimeLevelPeriods.length];
        for (int i = 0; i < absoluteElementTimeLevelPeriods.length; i++) {
            // The getViewType byte is handed on as each call's defaultViewActual argument.
            values[i] = getViewValue(absoluteElementTimeLevelPeriods[i], getViewType);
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
        // False only when both arrays are null or empty; one non-empty array is enough.
        if (firstValues == null || firstValues.length == 0) {
            if (laterValues == null || laterValues.length == 0)
                return false;
        }
        return true;
    }

    private long getArrayValue(int index) {
        if (index >= splitIndex) {
            // Indices from splitIndex on are shifted by spanLength - 1. With splitIndex 10 and
            // spanLength 1, index 10 reads laterValues[0] = 70 and index 12 reads laterValues[2] =
            // 80.
            int relativeIndex = index - splitIndex - spanLength + 1; //+1 because, need the intrayear value at the index next to the last value of the first value array
            // An index mapping before the array start, or an empty array, reads as 0; past the end
            // the last entry repeats, so index 20 in main's data gives 145.
            if (relativeIndex < 0 || laterValues.length == 0) {
                return 0l;
            } else if (relativeIndex < laterValues.length) {
                return laterValues[relativeIndex];
            } else {
                return laterValues[laterValues.length - 1];
            }
        } else {
            // Below splitIndex the offset is from startIndex: with startIndex 2, index 9 reads
            // firstValues[7] = 50 and index 1 reads 0.
            int relativeIndex = index - startIndex;
            if (relativeIndex < 0||firstValues.length == 0) {
                return 0l;
            } else if (relativeIndex < firstValues.length) {
                return firstValues[relativeIndex];
            } else {
                return firstValues[firstValues.length - 1];
            }
        }
    }

    @Override
    public FormulaResult getFormulaValue(FormulaContext fc) throws FormulaEvaluationException {
        // Any FormulaContext that is not a Context fails this cast with ClassCastException.
        Context context = (Context) fc;
        if (context.hasPeriod()) {
            if (context.isGetViewValue()) {
                return new DoubleConstant(this.getDoubleViewValue(context.getPeriod(), context.getGetType()));
            } else {
                return new DoubleConstant(this.getDoubleValue(context.getPeriod(), context.getGetType()));
            }
        } else {
            // Without a period, the lookup uses the context's period ID instead.
            return new DoubleConstant(this.getDoubleValue(context.getPeriodID(), context.getGetType()));
        }
    }

    @Override
    protected double getDoubleValue(long value) {
        double d = value;
        // valueType 3 divides by two more powers of ten: 12345 with decimalDigits 2 gives 123.45,
        // or 1.2345 for valueType 3.
        if (this.valueType == 3) {
            d = d / Math.pow(10, this.decimalDigits + 2);
        } else {
            d = d / Math.pow(10, this.decimalDigits);
        }
        return d;
    }

    @Override
    public final String toEditString(FormulaContext ctx) {
        // Returns the same constant whatever the context.
        return "SNH";
    }

    @Override
    public String toDisplayString(FormulaContext ctx) {
        // This type has no display or persistent text; both calls throw, so formula code must not
        // ask for them.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toPersistentString() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getPrecedence() {
        // Integer.MAX_VALUE ranks above any other precedence value.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean includesActualTimeLevelValues() {
        return true;
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // This write order must match the read order in readObject exactly, or values land in the
        // wrong fields.
        out.defaultWriteObject();
        //--- compressed writing of instance attributes ---
        HessianCompression.writeInt(out, startIndex);
        HessianCompression.writeInt(out, spanLength);
        HessianCompression.writeInt(out, splitIndex);
        HessianCompression.writeInt(out, decimalDigits);
        HessianCompression.writeInt(out, valueType);
        HessianCompression.writeLongArray(out, firstValues);
        HessianCompression.writeLongArray(out, laterValues);
    }

    private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Restores the transient fields in the order writeObject wrote them.
        in.defaultReadObject();
        //--- compressed reading of instance attributes ---
        this.startIndex = HessianCompression.readNextInt(in);
        this.spanLength = HessianCompression.readNextInt(in);
        this.splitIndex = HessianCompression.readNextInt(in);
        this.decimalDigits = HessianCompression.readNextInt(in);
        this.valueType = HessianCompression.readNextInt(in);
        this.firstValues = HessianCompression.readLongArray(in);
        this.laterValues = HessianCompression.readLongArray(in);
    }

    /**
     * Builds a sample with startIndex 2, spanLength 1 and splitIndex 10 over the arrays below, and
     * prints the result of one 23 query.
     */
    public static void main(String[] args) {
        long[] firstValues = new long[] { 10, 10, 20, 30, 40, 40, 40, 50 };
        long[] laterValues = new long[] { 70, 80, 80, 100, 120, 130, 145 };
        JoinedValueArray sva = new JoinedValueArray(2, 1, 9 + 1, firstValues, laterValues, Month.create(2007,
                        1), 0, false, 1, null, 0);
        System.out.println("" + sva.getValue(Month.create(2007, 11), (byte) 23));
    }
}

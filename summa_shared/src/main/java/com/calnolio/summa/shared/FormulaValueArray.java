/*
 * Serves the values of a formula as fixed-point longs, in the same shape as stored value arrays.
 * Each period query or actual-time-level query builds a Context and evaluates it through
 * getFormulaValue, which rounds the formula's double. getScaledValue then shifts that result by
 * decimalDigits, plus two more for value type 3, and rounds it to a long. A set
 * defaultTransactionTypeGetType replaces the caller's get type. The transient decimalDigits and
 * valueType travel through the custom writeObject and readObject pair.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import ln.base_log.Logger;
import ln.base_util.HessianCompression;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.component.DoubleConstant;

import org.jetbrains.annotations.NotNull;

public class FormulaValueArray extends ValueArray {

    private Formula formula;

    private transient int decimalDigits;
    private transient int valueType;

    public FormulaValueArray(Formula formula, int decimalDigits, int valueType, Byte getType, int potence) {
        super(getType, potence);
        this.formula = formula;
        this.decimalDigits = decimalDigits;
        this.valueType = valueType;
    }

    @Override
    public long getValue(Period period, byte getType) {

        // The period goes through toYtdPeriod before evaluation; the false flag below is the only
        // difference from getViewValue, which passes true.
        Period ytdPeriod = toYtdPeriod(period);

        Context context = new Context(ytdPeriod, resolveGetType(getType), false, decimalDigits);
        return getScaledValue(context);
    }

    @Override
    public long[] getValues(Period[] periods, byte getType) {
        // One evaluation per period, in input order, so values[i] belongs to periods[i]; an empty
        // array gives an empty result.
        long[] values = new long[periods.length];
        for (int i = 0; i < periods.length; i++) {
            values[i] = getValue(periods[i], getType);
        }
        return values;
    }

    @Override
    public long getValue(int actualTimeLevel, byte getType) {
        Context context = new Context(actualTimeLevel, resolveGetType(getType), decimalDigits);
        return getScaledValue(context);
    }

    @Override
    public long getViewValue(@NotNull Period period, byte getType) {

        Period ytdPeriod = toYtdPeriod(period);

        Context context = new Context(ytdPeriod, resolveGetType(getType), true, decimalDigits);
        return getScaledValue(context);
    }

    @Override
    public long[] getViewValues(Period[] periods, byte getType) {
        long[] values = new long[periods.length];
        for (int i = 0; i < periods.length; i++) {
            values[i] = getViewValue(periods[i], getType);
        }
        return values;
    }

    @Override
    protected double getDoubleValue(long value) {
        throw new UnsupportedOperationException();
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
        return true;
    }

    @Override
    public FormulaResult getFormulaValue(FormulaContext context) throws FormulaEvaluationException {
        // The formula must yield a DoubleConstant; any other result type throws
        // ClassCastException, which getScaledValue catches.
        DoubleConstant scalar = (DoubleConstant) formula.getFormulaValue(context);

        try {
            // value type 3 keeps two more decimal digits
            final int valuePrecision = (valueType != 3) ? decimalDigits : (decimalDigits + 2);

            // With decimalDigits 2 and value type 3 the value is rounded to 4 places, so 1.23456
            // becomes 1.2346.
            return new DoubleConstant(MathUtil.round(scalar.getFormulaValue(), valuePrecision));
        } catch (FormulaEvaluationException e) {
            throw e;
        }

    }

    @Override
    public String toEditString(FormulaContext context) {
        return formula.toEditString(context);
    }

    @Override
    public String toDisplayString(FormulaContext context) {
        return formula.toDisplayString(context);
    }

    @Override
    public String toPersistentString() {
        return formula.toPersistentString();
    }

    @Override
    public int getPrecedence() {
        return formula.getPrecedence();
    }

    @Override
    public boolean includesActualTimeLevelValues() {
        return true;
    }

    private byte resolveGetType(byte getType) {
        // A non-null defaultTransactionTypeGetType overrides whatever get type the caller asked
        // for.
        return defaultTransactionTypeGetType == null ?
                getType :
                defaultTransactionTypeGetType;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        HessianCompression.writeInt(out, decimalDigits);
        HessianCompression.writeInt(out, valueType);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // The ints must be read in the order writeObject wrote them: decimalDigits first, then
        // valueType.
        this.decimalDigits = HessianCompression.readNextInt(in);
        this.valueType = HessianCompression.readNextInt(in);
    }

    /**
     * Turns the rounded double into a long with exp implied decimal places: decimalDigits 2 and
     * value type 3 give exp 4, so 1.2346 becomes 12346. Evaluation errors,
     * IllegalArgumentException and a non-DoubleConstant result are logged as fatal and return 0,
     * so a failed formula reads the same as a zero value.
     */
    private long getScaledValue(FormulaContext context) {

        try {
            double scalar = ((DoubleConstant) getFormulaValue(context)).getFormulaValue();
            int exp = decimalDigits;
            if (valueType == 3) {
                exp += 2;
            }

            scalar = scalar * Math.pow(10, exp);

            // Math.round saturates at Long.MIN_VALUE or Long.MAX_VALUE for out-of-range values and
            // turns NaN into 0.
            return Math.round(scalar);
        } catch (FormulaEvaluationException e) {
            Logger.fatal(e);
            return 0;
        } catch (IllegalArgumentException e) {
            Logger.fatal(e);
            return 0;
        } catch (ClassCastException e) {
            Logger.fatal(e);
            return 0;
        }
    }
}

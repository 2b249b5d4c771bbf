/*
 * Wraps another ValueArray and forces a fixed get type on it. Every value query ignores its
 * getType argument and passes the one given at construction, and formula and edit-string
 * evaluation receive a context rewritten by withGetType. Display, persistence, precision and
 * precedence calls pass straight through. includesActualTimeLevelValues reports the constructor
 * flag instead of asking the delegate.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.time.Period;

import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;

import org.jetbrains.annotations.NotNull;

public class DelegateValueArray extends ValueArray {

    private ValueArray delegate;
    private byte getType;
    private boolean includeActual;

    public DelegateValueArray(ValueArray delegate, byte getType, boolean includeActual) {
        // Copies the delegate's default get type and ytdStart into the base class. The delegate
        // still applies its own default, so when it is a DefaultValueArray, a non-null default
        // there overrides the fixed getType.
        super(delegate.defaultTransactionTypeGetType, delegate.ytdStart);
        this.delegate = delegate;
        this.getType = getType;
        this.includeActual = includeActual;
    }

    @Override
    public long getValue(Period period, byte getType) {
        // The getType parameter is ignored in favour of the field, here and in each value query
        // below.
        return delegate.getValue(period, this.getType);
    }

    @Override
    public long[] getValues(Period[] periods, byte getType) {
        return delegate.getValues(periods, this.getType);
    }

    @Override
	public long getValue(int periodID, byte getType) {
        return delegate.getValue(periodID, this.getType);
    }

    @Override
    public long getViewValue(@NotNull Period period, byte getType) {
        return delegate.getViewValue(period, this.getType);
    }

    @Override
    public long[] getViewValues(Period[] period, byte getType) {
        return delegate.getViewValues(period, this.getType);
    }

    @Override
    protected double getDoubleValue(long value) {
        return delegate.getDoubleValue(value);
    }

    @Override
    public int getDecimalDigits() {
        return delegate.getDecimalDigits();
    }

    @Override
    public int getValueType() {
        return delegate.getValueType();
    }

    @Override
    public boolean hasValueArray() {
        return delegate.hasValueArray();
    }

    @Override
    public FormulaResult getFormulaValue(FormulaContext ctx) throws FormulaEvaluationException {
        return delegate.getFormulaValue(((Context) ctx).withGetType(getType));
    }

    @Override
    public String toEditString(FormulaContext ctx) {
        return delegate.toEditString(((Context) ctx).withGetType(getType));
    }

    @Override
    public String toDisplayString(FormulaContext ctx) {
        // Unlike the formula and edit-string calls, this one passes the context on unchanged, so
        // no fixed get type applies here.
        return delegate.toDisplayString(ctx);
    }

    @Override
    public String toPersistentString() {
        return delegate.toPersistentString();
    }

    @Override
    public int getPrecedence() {
        return delegate.getPrecedence();
    }

    @Override
    public boolean includesActualTimeLevelValues()
    {
        // Lets the caller mark the wrapped data as containing actual values, which makes
        // DefaultValueArrayElement join its actual and planning periods.
        return includeActual;
    }
}

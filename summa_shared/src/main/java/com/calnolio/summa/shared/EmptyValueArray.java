/*
 * Stands for a value array with no data. Every value lookup answers zero, array lookups answer a
 * new zero-filled array sized to the requested periods, and every string form is empty. Only the
 * shared instance exists, since the constructor is private.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.time.Period;

import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.component.DoubleConstant;

import org.jetbrains.annotations.NotNull;

public class EmptyValueArray extends ValueArray {

	private EmptyValueArray() {
		// singleton
	}
	
	@Override
	public int getDecimalDigits() {
		return 0;
	}

	@Override
	public int getValueType() {
		return 1;
	}

	@Override
	public boolean hasValueArray() {
		return false;
	}
	
	@Override
	public boolean includesActualTimeLevelValues() {
		return false;
	}

	@Override
	public long getValue(final Period period, final byte periodOffset) {
		return 0;
	}

	@Override
	public long[] getValues(final Period[] periods, final byte periodOffset) {
		// A new array is returned on each call, so callers may fill it without affecting later
		// results; e.g. three periods give {0, 0, 0}.
		return new long[periods.length];
	}

	@Override
	public long getValue(final int offset, final byte periodOffset) {
		return 0;
	}
	
	
	@Override
	public long[] getViewValues(final Period[] periods, final byte periodOffset) {
		return new long[periods.length];
	}

	@Override
	public long getViewValue(final @NotNull Period firstPeriod, final byte periodOffset) {
		return 0;
	}
	
	@Override
	protected double getDoubleValue(final long value) {
		return 0;
	}
	
	@Override
	public FormulaResult getFormulaValue(final FormulaContext formulaContext) throws FormulaEvaluationException {
		// Evaluating it in a formula behaves like the constant zero.
		return DoubleConstant.ZERO;
	}

	@Override
	public int getPrecedence() {
		// The largest int, so no other precedence can rank above it.
		return Integer.MAX_VALUE;
	}

	@Override
	public String toEditString(final FormulaContext formulaContext) {
		return "";
	}

	@Override
	public String toDisplayString(final FormulaContext formulaContext) {
		return "";
	}

	@Override
	public String toPersistentString() {
		return "";
	}

	/** the singleton-instance */
	public static final ValueArray instance = new EmptyValueArray();
}

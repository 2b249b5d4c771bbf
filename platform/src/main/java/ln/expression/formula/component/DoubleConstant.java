/*
 * A number that is both a formula and its own result: evaluation returns the same object, which is
 * what the builder's operand check relies on. All three text forms use the same compact number
 * format.
 */
package ln.expression.formula.component;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaResult;

/**
 * A constant number; it is a formula that evaluates to itself.
 */
public class DoubleConstant implements Constant
{
	public static final DoubleConstant ZERO = new DoubleConstant(0.0);

	private final double value;


	public DoubleConstant(double value)
	{
		this.value = value;
	}


	public Double getFormulaValue()
	{
		return value;
	}


	@Override
	public FormulaResult getFormulaValue(FormulaContext context)
	{
		return this;
	}


	@Override
	public String toEditString(FormulaContext context)
	{
		return toPersistentString();
	}


	@Override
	public String toDisplayString(FormulaContext context)
	{
		return toPersistentString();
	}


	@Override
	public String toPersistentString()
	{
		// whole numbers without a fraction: 3 rather than 3.0
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)
		{
			// Whole values below 1e15 print without a fraction (3.0 as '3', -0.0 as '0'); 2.5
			// stays '2.5' and 1e20 prints '1.0E20'.
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}


	@Override
	public int getPrecedence()
	{
		return Integer.MAX_VALUE;
	}


	@Override
	public boolean equals(Object o)
	{
		// Double.compare makes NaN equal to NaN but 0.0 unequal to -0.0, which keeps this
		// consistent with Double.hashCode.
		return o instanceof DoubleConstant && Double.compare(((DoubleConstant) o).value, value) == 0;
	}


	@Override
	public int hashCode()
	{
		return Double.hashCode(value);
	}


	@Override
	public String toString()
	{
		return toPersistentString();
	}
}

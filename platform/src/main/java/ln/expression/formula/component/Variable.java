package ln.expression.formula.component;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;

/**
 * A named operand; subclasses say how its value is found.
 */
public abstract class Variable implements Formula
{
	private final String name;


	protected Variable(String name)
	{
		this.name = name;
	}


	public String getName()
	{
		return name;
	}


	@Override
	public String toEditString(FormulaContext context)
	{
		return name;
	}


	@Override
	public String toDisplayString(FormulaContext context)
	{
		return name;
	}


	@Override
	public String toPersistentString()
	{
		return name;
	}


	@Override
	public int getPrecedence()
	{
		return Integer.MAX_VALUE;
	}


	@Override
	public String toString()
	{
		return name;
	}
}

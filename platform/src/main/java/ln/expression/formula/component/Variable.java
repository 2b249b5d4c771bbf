package ln.expression.formula.component;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;

/**
 * A named operand; subclasses say how its value is found.
 */
public abstract class Variable implements Formula
{
	private String name;


	protected Variable(String name)
	{
		this.name = name;
	}


	public String getName()
	{
		return name;
	}


	/** The same as {@link #getName()}. */
	public String getVariableName()
	{
		return name;
	}


	/** Renames the variable, e.g. to the spelling used in a formula. */
	public void setVariableName(String name)
	{
		this.name = name;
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

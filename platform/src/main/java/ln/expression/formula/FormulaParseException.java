/*
 * A checked exception with an optional message and cause, so callers must catch or declare it.
 */
package ln.expression.formula;

public class FormulaParseException extends Exception
{
	public FormulaParseException()
	{
	}


	public FormulaParseException(String message)
	{
		super(message);
	}


	public FormulaParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

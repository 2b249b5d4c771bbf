package ln.expression.formula;

/**
 * A formula could not be evaluated. Unchecked, as evaluation passes through formulas of all kinds.
 */
public class FormulaEvaluationException extends RuntimeException
{
	public FormulaEvaluationException()
	{
	}


	public FormulaEvaluationException(String message)
	{
		super(message);
	}


	public FormulaEvaluationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

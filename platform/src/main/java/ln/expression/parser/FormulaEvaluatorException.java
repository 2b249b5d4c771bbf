package ln.expression.parser;

/**
 * A formula can't be evaluated (unknown name, wrong kind of value, division by zero ...).
 */
public class FormulaEvaluatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormulaEvaluatorException(String message) {
		super(message);
	}

	public FormulaEvaluatorException(String message, Throwable cause) {
		super(message, cause);
	}
}

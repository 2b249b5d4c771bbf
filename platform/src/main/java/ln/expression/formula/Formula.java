package ln.expression.formula;

import java.io.Serializable;

/**
 * An expression that evaluates to a {@link FormulaResult} in a {@link FormulaContext}.
 */
public interface Formula extends Serializable
{
	FormulaResult getFormulaValue(FormulaContext context) throws FormulaEvaluationException;

	String toEditString(FormulaContext context);

	String toDisplayString(FormulaContext context);

	/** The form the formula is stored in. */
	String toPersistentString();

	/** Operator precedence; operands bind tightest (Integer.MAX_VALUE). */
	int getPrecedence();
}

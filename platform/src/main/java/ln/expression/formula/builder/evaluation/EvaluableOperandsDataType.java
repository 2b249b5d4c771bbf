package ln.expression.formula.builder.evaluation;

import ln.expression.formula.FormulaEvaluationException;

import org.jetbrains.annotations.NotNull;

/**
 * A formula node that knows the kind of its result and can check the kinds of its operands.
 */
public interface EvaluableOperandsDataType {

	/** The kinds of results: a number or a truth value. */
	enum ResultDataType {
		NUMERIC, LOGIC
	}

	@NotNull
	ResultDataType getResultDataType();

	/**
	 * Checks the operands (recursively).
	 *
	 * @throws FormulaEvaluationException if an operand has a result of the wrong kind
	 */
	void evaluateOperandsDataType() throws FormulaEvaluationException;
}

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

	/** By default a number, as operands (constants, variables) and most functions are. */
	@NotNull
	default ResultDataType getResultDataType() {
		return ResultDataType.NUMERIC;
	}

	/**
	 * Checks the operands (recursively).
	 *
	 * @throws FormulaEvaluationException if an operand has a result of the wrong kind
	 */
	default void evaluateOperandsDataType() throws FormulaEvaluationException {
		// nothing to check unless a node says otherwise
	}
}

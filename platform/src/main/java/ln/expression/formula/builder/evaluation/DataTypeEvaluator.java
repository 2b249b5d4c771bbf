package ln.expression.formula.builder.evaluation;

import ln.expression.formula.FormulaEvaluationException;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the result kinds of the operands of a function.
 */
public interface DataTypeEvaluator {

	void evaluate(@NotNull EvaluableOperandsDataType... operands) throws FormulaEvaluationException;
}

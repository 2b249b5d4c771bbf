/*
 * Each constant checks that exactly two operands are given and that both yield the constant's own
 * result kind, NUMERIC or LOGIC; the first mismatch throws a FormulaEvaluationException.
 */
package ln.expression.formula.builder.evaluation;

import ln.expression.formula.FormulaEvaluationException;

import org.jetbrains.annotations.NotNull;

/**
 * Checks that a binary function has two operands with results of one kind.
 */
public enum BinaryOperandDataTypeEvaluator implements DataTypeEvaluator {
	NUMERIC(EvaluableOperandsDataType.ResultDataType.NUMERIC),
	LOGIC(EvaluableOperandsDataType.ResultDataType.LOGIC);

	private final EvaluableOperandsDataType.ResultDataType operandType;

	BinaryOperandDataTypeEvaluator(EvaluableOperandsDataType.ResultDataType operandType) {
		this.operandType = operandType;
	}

	@Override
	public void evaluate(@NotNull EvaluableOperandsDataType... operands) throws FormulaEvaluationException {
		if (operands.length != 2) {
			throw new FormulaEvaluationException("a binary function needs two operands, not " + operands.length);
		}
		for (EvaluableOperandsDataType operand : operands) {
			// An operand's own subtree is checked before its kind is compared, so errors inside it
			// come first.
			operand.evaluateOperandsDataType();
			if (operand.getResultDataType() != operandType) {
				throw new FormulaEvaluationException("operand of kind " + operand.getResultDataType() + " where "
						+ operandType + " is needed");
			}
		}
	}
}

package ln.expression.formula;

/**
 * Turns the operands and function calls of a formula text into formula nodes.
 */
public interface OperandHandler<F> {

	/** The node of an operand (a number or a name). */
	F getOperand(String operand, FormulaBuilder<F> formulaBuilder) throws OperandParseException;

	/** The node of a call of the function with the name; the parameters as written between the parentheses. */
	F getFunction(String functionName, String parameters) throws FunctionParseException;
}

/*
 * Formula node for a three-way choice: it evaluates the condition, counts any non-zero number as
 * true and evaluates only the chosen branch. Its text forms print the stored name, then the three
 * parts separated by ';', the separator that FunctionFactory splits parameters on.
 */
package ln.expression.formula.builder.function;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.component.DoubleConstant;

import org.jetbrains.annotations.NotNull;

/**
 * IF(condition; then; else): the then value where the condition is true (not 0), else the else
 * value.
 */
public class IfFunction implements Formula {

	private static final long serialVersionUID = 1L;

	private final String functionName;
	private final Formula condition;
	private final Formula thenFormula;
	private final Formula elseFormula;

	public IfFunction(@NotNull String functionName, @NotNull Formula condition, @NotNull Formula thenFormula,
			@NotNull Formula elseFormula) {
		this.functionName = functionName;
		this.condition = condition;
		this.thenFormula = thenFormula;
		this.elseFormula = elseFormula;
	}

	@Override
	public FormulaResult getFormulaValue(FormulaContext context) throws FormulaEvaluationException {
		// Only the chosen branch is evaluated: with x = 0, IF(x > 0; 1/x; 0) returns 0 without
		// computing 1/x.
		FormulaResult test = condition.getFormulaValue(context);
		// The condition's kind is checked here at evaluation time, not when the node is built.
		if (!(test instanceof DoubleConstant)) {
			throw new FormulaEvaluationException("no truth value: " + condition.toPersistentString());
		}
		return ((DoubleConstant) test).getFormulaValue() != 0 ? thenFormula.getFormulaValue(context)
				: elseFormula.getFormulaValue(context);
	}

	@Override
	public String toEditString(FormulaContext context) {
		return functionName + "(" + condition.toEditString(context) + "; " + thenFormula.toEditString(context) + "; "
				+ elseFormula.toEditString(context) + ")";
	}

	@Override
	public String toDisplayString(FormulaContext context) {
		return functionName + "(" + condition.toDisplayString(context) + "; " + thenFormula.toDisplayString(context)
				+ "; " + elseFormula.toDisplayString(context) + ")";
	}

	@Override
	public String toPersistentString() {
		return functionName + "(" + condition.toPersistentString() + ";" + thenFormula.toPersistentString() + ";"
				+ elseFormula.toPersistentString() + ")";
	}

	@Override
	public int getPrecedence() {
		// Binds tightest, so an IF used as an operand of an operator is never put in brackets.
		return Integer.MAX_VALUE;
	}
}

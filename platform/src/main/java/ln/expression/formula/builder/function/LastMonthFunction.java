/*
 * Formula node for a call with a month count and a value formula. It keeps both parts only to
 * print the call; its value comes from the FunctionValueCalculator it is given, which receives
 * just the evaluation context, so neither part is evaluated here.
 */
package ln.expression.formula.builder.function;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;

import org.jetbrains.annotations.NotNull;

/**
 * LAST_MONTH(months; value): the value summed over the last months; the calculator computes it.
 */
public class LastMonthFunction implements Formula {

	private static final long serialVersionUID = 1L;

	private final String functionName;
	private final Formula monthCount;
	private final Formula value;
	private final FunctionValueCalculator calculator;

	public LastMonthFunction(@NotNull String functionName, @NotNull Formula monthCount, @NotNull Formula value,
			@NotNull FunctionValueCalculator calculator) {
		this.functionName = functionName;
		this.monthCount = monthCount;
		this.value = value;
		this.calculator = calculator;
	}

	@Override
	public FormulaResult getFormulaValue(FormulaContext context) throws FormulaEvaluationException {
		// Whatever the calculator returns or throws is passed on as it is; the calculator built in
		// CreatableFunctionDefaults always throws.
		return calculator.calculateValue(context);
	}

	@Override
	public String toEditString(FormulaContext context) {
		return functionName + "(" + monthCount.toEditString(context) + "; " + value.toEditString(context) + ")";
	}

	@Override
	public String toDisplayString(FormulaContext context) {
		return functionName + "(" + monthCount.toDisplayString(context) + "; " + value.toDisplayString(context) + ")";
	}

	@Override
	public String toPersistentString() {
		// The parts are joined by ';' with no spaces, the separator that FunctionFactory splits
		// on.
		return functionName + "(" + monthCount.toPersistentString() + ";" + value.toPersistentString() + ")";
	}

	@Override
	public int getPrecedence() {
		return Integer.MAX_VALUE;
	}
}

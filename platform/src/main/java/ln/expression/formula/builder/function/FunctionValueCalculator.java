/*
 * Computes the value of a function call from the evaluation context alone; LastMonthFunction hands
 * its whole evaluation to one.
 */
package ln.expression.formula.builder.function;

import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaResult;

import org.jetbrains.annotations.NotNull;

/**
 * Calculates the value of a formula function call.
 */
public interface FunctionValueCalculator
{
	@NotNull
	FormulaResult calculateValue(@NotNull FormulaContext context) throws FormulaEvaluationException;
}

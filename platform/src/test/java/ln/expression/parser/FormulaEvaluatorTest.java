/*
 * Checks that evaluating zero raised to minus one, whose result is not finite, throws a
 * FormulaEvaluatorException.
 */
package ln.expression.parser;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FormulaEvaluatorTest {

	@Test
	void aPowerWithoutAFiniteResultIsAnEvaluatorError() throws Exception {
		AstNode formula = FormulaParser.parse("0 ^ -1", true);
		assertThrows(FormulaEvaluatorException.class, () -> FormulaEvaluator.evaluate(formula, Map.of()));
	}
}

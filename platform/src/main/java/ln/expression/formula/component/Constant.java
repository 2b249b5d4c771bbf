package ln.expression.formula.component;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaResult;

/**
 * A constant: a formula that evaluates to itself.
 */
public interface Constant extends Formula, FormulaResult {
}

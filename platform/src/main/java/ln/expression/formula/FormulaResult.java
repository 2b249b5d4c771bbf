package ln.expression.formula;

/**
 * The value a formula evaluates to.
 */
public interface FormulaResult
{
}

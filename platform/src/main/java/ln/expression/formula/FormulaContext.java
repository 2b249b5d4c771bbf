package ln.expression.formula;

/**
 * What a formula is evaluated against; implementations carry the values the formula reads.
 */
public interface FormulaContext
{
}

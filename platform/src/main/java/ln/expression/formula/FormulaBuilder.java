package ln.expression.formula;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the nodes of a formula tree of type F while a formula is parsed.
 */
public interface FormulaBuilder<F> {

	F createDoubleConstant(double value);

	F createAddFunction(F operand1, F operand2);

	F createSubFunction(F operand1, F operand2);

	F createMulFunction(F operand1, F operand2);

	F createDivFunction(F operand1, F operand2);

	/** The operand divided by 100. */
	F createPercentageFunction(F operand);

	/** operand1 to the power of operand2. */
	F createExpFunction(F operand1, F operand2);

	F createAndFunction(F operand1, F operand2);

	F createOrFunction(F operand1, F operand2);

	F createNegFunction(F operand);

	F createEqualFunction(F operand1, F operand2);

	F createGreaterThanFunction(F operand1, F operand2);

	F createGreaterOrEqualFunction(F operand1, F operand2);

	F createSmallerThanFunction(F operand1, F operand2);

	F createSmallerOrEqualFunction(F operand1, F operand2);

	F createNotEqualFunction(F operand1, F operand2);

	/**
	 * A constant of the number written in the text ('.' or ',' as decimal separator).
	 *
	 * @throws NumberFormatException if the text is no number
	 */
	/** A constant of the number written in the text, empty where the text is no number. */
	@NotNull
	default Optional<F> tryToCreateConstantFromString(@NotNull String text) {
		try {
			return tryToCreateConstantFromStringAndThrowException(text);
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	@NotNull
	default Optional<F> tryToCreateConstantFromStringAndThrowException(@NotNull String text) {
		return Optional.of(createDoubleConstant(Double.parseDouble(text.trim().replace(',', '.'))));
	}
}

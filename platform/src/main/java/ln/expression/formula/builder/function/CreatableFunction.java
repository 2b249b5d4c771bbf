package ln.expression.formula.builder.function;

import java.util.List;
import java.util.Optional;

import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaParser;

import org.jetbrains.annotations.NotNull;

/**
 * A function that formulas can call by its name (or its mnemonic).
 */
public interface CreatableFunction<F> {

	/**
	 * The node of a call.
	 *
	 * @param serializedFunction the call as written
	 * @param params the parameters as written
	 * @param formulaParser parses the parameters
	 */
	@NotNull
	F createInstance(@NotNull String serializedFunction, @NotNull List<String> params,
			@NotNull FormulaParser<F> formulaParser) throws FormulaParseException;

	/** @throws FormulaParseException if the parameters don't fit the function */
	void validate(@NotNull List<String> params) throws FormulaParseException;

	@NotNull
	String getFunctionName();

	/** A short name the function can be called by too. */
	@NotNull
	Optional<String> getFunctionMnemonic();
}

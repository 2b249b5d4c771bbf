package ln.expression.formula.builder.function;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ln.expression.formula.Formula;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaParser;

import org.jetbrains.annotations.NotNull;

/**
 * The default functions of formulas edited in the client: IF(condition; then; else) and
 * LAST_MONTH(months; value), also called LM.
 */
public enum CreatableFunctionDefaults implements CreatableFunction<Formula> {
	IF {
		@Override
		public @NotNull Formula createInstance(@NotNull String serializedFunction, @NotNull List<String> params,
				@NotNull FormulaParser<Formula> formulaParser) throws FormulaParseException {
			return new IfFunction(serializedFunction, formulaParser.parse(params.get(0), true), formulaParser.parse(params.get(1)),
					formulaParser.parse(params.get(2)));
		}

		@Override
		public void validate(@NotNull List<String> params) throws FormulaParseException {
			checkCount(params, 3);
		}

		@Override
		public @NotNull String getFunctionName() {
			return "IF";
		}

		@Override
		public @NotNull Optional<String> getFunctionMnemonic() {
			return Optional.empty();
		}
	},
	LAST_MONTH {
		@Override
		public @NotNull Formula createInstance(@NotNull String serializedFunction, @NotNull List<String> params,
				@NotNull FormulaParser<Formula> formulaParser) throws FormulaParseException {
			// The month values a sum needs exist only where the position is calculated, so a formula
			// built here is for editing and checking, not for evaluation.
			return new LastMonthFunction(serializedFunction, formulaParser.parse(params.get(0)), formulaParser.parse(params.get(1)),
					context -> {
						throw new FormulaEvaluationException("LAST_MONTH is calculated with the month values of the position");
					});
		}

		@Override
		public void validate(@NotNull List<String> params) throws FormulaParseException {
			checkCount(params, 2);
		}

		@Override
		public @NotNull String getFunctionName() {
			return "LAST_MONTH";
		}

		@Override
		public @NotNull Optional<String> getFunctionMnemonic() {
			return Optional.of("LM");
		}
	};

	/** Counts the parameters that are neither null nor empty. */
	private static void checkCount(List<String> params, int count) throws FormulaParseException {
		if (params.stream().filter(Objects::nonNull).filter(s -> !s.isEmpty()).count() != count) {
			throw new FormulaParseException();
		}
	}

	/** Every default function; the set can't be modified. */
	public static Set<CreatableFunction<Formula>> toSet() {
		return Arrays.stream(values()).collect(Collectors.toUnmodifiableSet());
	}
}

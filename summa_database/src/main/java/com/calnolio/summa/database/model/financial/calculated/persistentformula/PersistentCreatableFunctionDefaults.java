/*
 * Supplies the two named functions, IF and LAST_MONTH, that a FormulaParser can create while
 * reading persistent formulas. For each one, validate counts the non-empty parameter strings, and
 * createInstance parses each parameter back into a PersistentFormula with the same parser and
 * wraps the results in the matching node; toSet returns both constants as an unmodifiable set.
 */
package com.calnolio.summa.database.model.financial.calculated.persistentformula;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaParser;
import ln.expression.formula.builder.function.CreatableFunction;

import org.jetbrains.annotations.NotNull;

/**
 * The default functions available to persistent formulas.
 */
public enum PersistentCreatableFunctionDefaults implements CreatableFunction<PersistentFormula> {
    IF {
        @Override
        public @NotNull PersistentFormula createInstance(@NotNull String serializedFunction, @NotNull List<String> params, @NotNull FormulaParser<PersistentFormula> formulaParser) throws FormulaParseException {
            // Only the condition is parsed with the extra true flag; the two options use the plain
            // overload. If validate has not run first, a list shorter than three makes get throw
            // IndexOutOfBoundsException.
            PersistentFormula condition = formulaParser.parse(params.get(0), true);
            PersistentFormula option1 = formulaParser.parse(params.get(1));
            PersistentFormula option2 = formulaParser.parse(params.get(2));
            return new PersistentIfFunction(serializedFunction, condition, option1, option2);
        }

        @Override
        public void validate(@NotNull List<String> params) throws FormulaParseException {
            // Null and empty strings are not counted, so ["a>1", null, "2"] counts 2 and throws,
            // while three non-empty strings pass.
            if (params.stream().filter(Objects::nonNull).filter(s -> !s.isEmpty()).count() != 3) throw new FormulaParseException();
        }

        @Override
        public @NotNull String getFunctionName() {
            return "IF";
        }

        @Override
        public @NotNull Optional<String> getFunctionMnemonic() {
            // IF has only its full name and no short form.
            return Optional.empty();
        }
    },
    LAST_MONTH {
        @Override
        public @NotNull PersistentFormula createInstance(@NotNull String serializedFunction, @NotNull List<String> params, @NotNull FormulaParser<PersistentFormula> formulaParser) throws FormulaParseException {
            // The month offset must be the first parameter and the variable the second; both are
            // parsed with the plain overload.
            PersistentFormula monthOffset = formulaParser.parse(params.get(0));
            PersistentFormula variable = formulaParser.parse(params.get(1));
            return new PersistentLastMonthFunction(serializedFunction, monthOffset, variable);
        }

        @Override
        public void validate(@NotNull List<String> params) throws FormulaParseException {
            // Exactly two non-empty parameters are accepted; null and empty entries are skipped
            // when counting.
            if (params.stream().filter(Objects::nonNull).filter(s -> !s.isEmpty()).count() != 2) throw new FormulaParseException();
        }

        @Override
        public @NotNull String getFunctionName() {
            return "LAST_MONTH";
        }

        @Override
        public @NotNull Optional<String> getFunctionMnemonic() {
            // "LM" is offered as a short form in addition to the full name.
            return Optional.of("LM");
        }
    };

    public static Set<CreatableFunction<PersistentFormula>> toSet() {
        // Collecting into an unmodifiable set drops the declaration order, and adding to the
        // result throws UnsupportedOperationException.
        return Arrays.stream(PersistentCreatableFunctionDefaults.values()).collect(Collectors.toUnmodifiableSet());
    }
}

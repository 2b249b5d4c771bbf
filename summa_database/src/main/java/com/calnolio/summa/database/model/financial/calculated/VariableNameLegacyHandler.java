package com.calnolio.summa.database.model.financial.calculated;

import com.calnolio.summa.database.model.financial.calculated.persistentformula.PersistentFormula;
import com.calnolio.summa.database.model.financial.calculated.persistentformula.PersistentFormulaBuilder;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.expression.formula.FormulaBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Handler for legacy variable names: renames variable names that would not be parsed as variables
 * and updates the formula accordingly.
 */
final class VariableNameLegacyHandler {

    private static final String UNDERSCORE = "_";

    private static final FormulaBuilder<PersistentFormula> formulaBuilder = new PersistentFormulaBuilder();
    private static final Pattern wordCharPattern = Pattern.compile("\\w");

    static final List<String> comparisonOperators = List.of(">=", "<=", "=", ">", "<");
    static final List<String> logicalOperators = List.of("AND", "OR");

    /**
     * Builds a regular expression matching the given variable name as a whole: word boundaries are used
     * where the name starts or ends with a word character, non-word boundaries otherwise.
     */
    private static final Function<String, String> escapeVariablePattern = s -> (startsWithWordChar(s) ? "\\b" : "\\B")
        // escape dots
        .concat(s.replace(".", "\\."))
        // escape pipes and brackets
        .replace("|", "\\|")
        .replace("[", "\\[")
        .replace("]", "\\]")
        .concat(endsWithWordChar(s) ? "\\b" : "\\B");

    private String name;
    private String formula;

    static VariableNameLegacyHandler create(@NotNull String name, @NotNull String formula) {
        return new VariableNameLegacyHandler(name, formula);
    }

    private VariableNameLegacyHandler(String name, String formula) {
        this.name = name;
        this.formula = formula;
    }

    /**
     * Steps run in order, and each one works on the name left by the previous step, because
     * replaceInFormula updates name. For example "a>=b" becomes "a_b", and "order", which starts
     * with OR, becomes "_order". More underscores are added while the new name already occurs in
     * the formula.
     */
    @NotNull
    Result sanitize() {
        // names that can be parsed as constants
        if (formulaBuilder.tryToCreateConstantFromString(name).isPresent()) {
            // The replacement is the old name itself, so whenever that name occurs in the formula
            // findFreeName prefixes underscores. A name "123" parsed as a constant becomes "_123".
            replaceInFormula(escapeVariablePattern.apply(name), name);
        }

        // '%' after the first character is replaced by an underscore
        if (name.indexOf('%') > 0) {
            String replaced = name.replace("%", UNDERSCORE);
            replaceInFormula(escapeVariablePattern.apply(name), replaced);
        }

        // comparison operators in names are replaced by an underscore
        comparisonOperators.stream()
                .filter(term -> name.contains(term))
                .forEach(term -> {
                    String replaced = name.replace(term, UNDERSCORE);
                    replaceInFormula(escapeVariablePattern.apply(name), replaced);
                });

        // names starting with a logical operator get an underscore prefix
        logicalOperators.stream()
                .filter(term -> name.toUpperCase().startsWith(term))
                .forEach(term -> {
                    String replaced = UNDERSCORE + name;
                    replaceInFormula(escapeVariablePattern.apply(name), replaced);
                });

        return new Result(name, formula);
    }

    private void replaceInFormula(String pattern, String replacement) {
        // make replacement unique
        name = findFreeName(replacement);

        // replace old name by new name
        formula = formula.replaceAll(pattern, Matcher.quoteReplacement(name));
    }

    /**
     * Prefixes the given name with underscores until it no longer occurs in {@link #formula}.
     */
    private String findFreeName(String replacement) {
        String n = replacement;
        // For "a.b" the pattern is \ba\.b\b. For "%x" it is \B%x\b, because '%' is not a word
        // character.
        while (Pattern.compile(escapeVariablePattern.apply(n)).matcher(formula).find()) {
            n = UNDERSCORE + n;
        }
        return n;
    }

    private static boolean endsWithWordChar(String s) {
        // An empty string counts as neither starting nor ending with a word character, so its
        // pattern uses \B on both sides.
        return !s.isEmpty() && wordCharPattern.matcher(s.substring(s.length() - 1)).matches();
    }

    private static boolean startsWithWordChar(String s) {
        return !s.isEmpty() && wordCharPattern.matcher(s.substring(0, 1)).matches();
    }

    static final class Result {
        private final String name;
        private final String formula;

        private Result(@NotNull String name, @NotNull String formula) {
            this.name = name;
            this.formula = formula;
        }

        @NotNull
        String getName() {
            return name;
        }

        @NotNull
        String getFormula() {
            return formula;
        }
    }

}

/*
 * Defines a value analyzer's aggregation levels as a family of enums that share one marker
 * interface, so constants from different categories can sit in a single list typed as
 * ValueAnalyzerAggregationLevel. Each enum stores a readable label per constant and returns it
 * from toString, so printing a constant shows the label instead of the constant name.
 * DefaultOptions holds the two generic choices. Every other enum builds its selection list by
 * putting those two choices in front of its own constants.
 */
package com.calnolio.summa.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of aggregation levels.
 */
public interface ValueAnalyzerAggregationLevel {
    /**
     * DefaultOptions has no selection list of its own. Its constants open every category's list,
     * in declaration order, so ALL always comes before SELECT.
     */
    enum DefaultOptions implements ValueAnalyzerAggregationLevel {
        ALL("All elements"),
        SELECT("Select element");

        /**
         * Set once by the constructor and only read by toString. name() still returns the constant
         * name, so ALL.name() is "ALL" while ALL.toString() is "All elements".
         */
        private String displayLabel;

        DefaultOptions(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Overriding toString means string concatenation and printing use the label rather than
         * name().
         */
        @Override
        public String toString() {
            return displayLabel;
        }
    }

    enum ValuationLevel implements ValueAnalyzerAggregationLevel {
        VALUATION_LEVEL_GROUP("Valuation level group"), VALUATION_LEVEL_DELTA("Valuation level delta");

        private String displayLabel;

        ValuationLevel(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Each call returns a new mutable ArrayList, so a caller can change it without affecting
         * later calls. The unqualified values() resolves to this enum's constants. The result is
         * [ALL, SELECT, VALUATION_LEVEL_GROUP, VALUATION_LEVEL_DELTA], which prints as "All
         * elements", "Select element", "Valuation level group", "Valuation level delta".
         */
        public static List<ValueAnalyzerAggregationLevel> getSelectionList() {
            List<ValueAnalyzerAggregationLevel> options = new ArrayList<>();
            options.addAll(Arrays.asList(DefaultOptions.values()));
            options.addAll(Arrays.asList(values()));
            return options;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }

    enum TransactionType implements ValueAnalyzerAggregationLevel {
        CURRENCY_DIFFERENCE("Currency difference"), NON_CURRENCY_DIFFERENCE("Non-Currency difference");

        private String displayLabel;

        TransactionType(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Same construction as the other category lists: the two DefaultOptions come first, then
         * CURRENCY_DIFFERENCE and NON_CURRENCY_DIFFERENCE, four entries in all.
         */
        public static List<ValueAnalyzerAggregationLevel> getSelectionList() {
            List<ValueAnalyzerAggregationLevel> options = new ArrayList<>();
            options.addAll(Arrays.asList(DefaultOptions.values()));
            options.addAll(Arrays.asList(values()));
            return options;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }

    enum DisplayCurrency implements ValueAnalyzerAggregationLevel {
        TECHNICHAL_DISPLAY_CURRENCY("Technical display currency"), NON_TECHNICHAL_DISPLAY_CURRENCY("Non-Technical display currency");

        private String displayLabel;

        DisplayCurrency(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Gives four entries: ALL, SELECT, then the two display-currency constants in the order
         * they are declared.
         */
        public static List<ValueAnalyzerAggregationLevel> getSelectionList() {
            List<ValueAnalyzerAggregationLevel> options = new ArrayList<>();
            options.addAll(Arrays.asList(DefaultOptions.values()));
            options.addAll(Arrays.asList(values()));
            return options;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }

    enum TransactionCurrency implements ValueAnalyzerAggregationLevel {
        TECHNICAL_TRANSACTION_CURRENCY("Technical transaction currency"), NON_TECHNICAL_TRANSACTION_CURRENCY("Non-Technical transaction currency");

        private String displayLabel;

        TransactionCurrency(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Gives four entries: ALL, SELECT, TECHNICAL_TRANSACTION_CURRENCY,
         * NON_TECHNICAL_TRANSACTION_CURRENCY.
         */
        public static List<ValueAnalyzerAggregationLevel> getSelectionList() {
            List<ValueAnalyzerAggregationLevel> options = new ArrayList<>();
            options.addAll(Arrays.asList(DefaultOptions.values()));
            options.addAll(Arrays.asList(values()));
            return options;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }

    enum TimeLevel implements ValueAnalyzerAggregationLevel {
        ACTUAL("Actual"), PLANNING("Planning");

        private String displayLabel;

        TimeLevel(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Gives [ALL, SELECT, ACTUAL, PLANNING], which prints as "All elements", "Select element",
         * "Actual", "Planning".
         */
        public static List<ValueAnalyzerAggregationLevel> getSelectionList() {
            List<ValueAnalyzerAggregationLevel> options = new ArrayList<>();
            options.addAll(Arrays.asList(DefaultOptions.values()));
            options.addAll(Arrays.asList(values()));
            return options;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }

    enum Partner implements ValueAnalyzerAggregationLevel {
        PARTNER("Partner"), PARTNER_GROUP("Partner group");

        private String displayLabel;

        Partner(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Gives four entries: ALL, SELECT, PARTNER, PARTNER_GROUP.
         */
        public static List<ValueAnalyzerAggregationLevel> getSelectionList() {
            List<ValueAnalyzerAggregationLevel> options = new ArrayList<>();
            options.addAll(Arrays.asList(DefaultOptions.values()));
            options.addAll(Arrays.asList(values()));
            return options;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }

    /**
     * Has nineteen constants, the largest category. Their declaration order is the order they take
     * in the selection list.
     */
    public enum FinancialValueHolder implements ValueAnalyzerAggregationLevel {
        ACCOUNTING_AREA("Accounting area"),
        ACCOUNTING_AREA_REFERENCE("Accounting area reference"),
        BUSINESS_UNIT("Business unit"),
        BUSINESS_UNIT_GROUP("Business unit group"),
        BUSINESS_UNIT_GROUP_INDIVIDUAL("Business unit group individual"),
        BUSINESS_UNIT_GROUP_REFERENCE("Business unit group reference"),
        BUSINESS_UNIT_REFERENCE("Business unit reference"),
        CONSOLIDATION_ACCOUNTING_AREA("Consolidation accounting area"),
        CONSOLIDATION_ACCOUNTING_AREA_REFERENCE("Consolidation accounting area reference"),
        CONSOLIDATION_AREA("Consolidation area"),
        CONSOLIDATION_AREA_REFERENCE("Consolidation area reference"),
        CONSOLIDATION_UNIT("Consolidation unit"),
        CONSOLIDATION_UNIT_GROUP("Consolidation unit group"),
        CONSOLIDATION_UNIT_GROUP_AUTO("Consolidation unit group auto"),
        CONSOLIDATION_UNIT_GROUP_INDIVIDUAL("Consolidation unit group individual"),
        CONSOLIDATION_UNIT_GROUP_REFERENCE("Consolidation unit group reference"),
        CONSOLIDATION_UNIT_REFERENCE("Consolidation unit reference"),
        ORGANISATION_GROUP("Organisation group"),
        RESIDUAL_VALUE("Residual value");

        private String displayLabel;

        FinancialValueHolder(final String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Returns 2 + 19 = 21 entries. Reordering or inserting constants above changes the
         * positions of these entries in every list built here.
         */
        public static List<ValueAnalyzerAggregationLevel> getSelectionList() {
            List<ValueAnalyzerAggregationLevel> options = new ArrayList<>();
            options.addAll(Arrays.asList(DefaultOptions.values()));
            options.addAll(Arrays.asList(values()));
            return options;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }

    /**
     * Has four constants, so its selection list holds six entries.
     */
    enum ValueHolder implements ValueAnalyzerAggregationLevel {
        ACCOUNT("Account"), FINANCIAL_POSITION("Financial position"), STATISTIC_POSITION("Statistic position"), LEDGER_POSITION("Ledger position");

        private String displayLabel;

        ValueHolder(final String displayLabel) {
            this.displayLabel = displayLabel;
        }

        /**
         * Gives [ALL, SELECT, ACCOUNT, FINANCIAL_POSITION, STATISTIC_POSITION, LEDGER_POSITION].
         */
        public static List<ValueAnalyzerAggregationLevel> getSelectionList() {
            List<ValueAnalyzerAggregationLevel> options = new ArrayList<>();
            options.addAll(Arrays.asList(DefaultOptions.values()));
            options.addAll(Arrays.asList(values()));
            return options;
        }

        @Override
        public String toString() {
            return displayLabel;
        }
    }
}

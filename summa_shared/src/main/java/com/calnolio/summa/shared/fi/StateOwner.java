/*
 * Declares the contract for objects that report two independent states: how their last execution
 * went and how their configuration looks. Both are enums whose toString renders the localized
 * label through DisplayDataFormatContextManager. ConfigurationState constants are ranked by
 * declaration order, so two states can be merged into the more severe one.
 */
package com.calnolio.summa.shared.fi;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public interface StateOwner {
    ExecutionState getCurrentExecutionState();
    ConfigurationState getCurrentConfigurationState();

    enum ExecutionState {
        OK(UIText.DE("OK")),
        ERROR(UIText.DE("Fehler")),
        ABORTED(UIText.DE("Abgebrochen")),
        RUNNING(UIText.DE("Wird ausgeführt")),
        NOT_RUNNING(UIText.DE("Nicht ausgeführt")),
        EMPTY(UIText.DE("-"))
        ;

        private final UIText label;

        ExecutionState(@NotNull UIText label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString((Data) label);
        }
    }

    /**
     * Severity rises with ordinal, OK < HINT < WARNING; inserting or reordering constants changes
     * what worstOf and isWorstState return.
     */
    enum ConfigurationState {
        OK(UIText.DE("OK"), Symbol.NIL),
        HINT(UIText.DE("Hinweis"), Symbol.SMALL_INFORMATION_16),
        WARNING(UIText.DE("Warnung"), Symbol.SMALL_WARNING_16),

        ;

        private final UIText label;
        private final Symbol symbol;

        ConfigurationState(@NotNull UIText label, Symbol symbol) {
            this.label = label;
            this.symbol = symbol;
        }

        public static ConfigurationState worstOf(ConfigurationState first, ConfigurationState second) {
            // Ties return first. For example, worstOf(HINT, OK) compares 1 < 0, which is false, so
            // HINT is returned.
            return first.ordinal() < second.ordinal() ? second : first;
        }

        public static boolean isWorstState(ConfigurationState state) {
            // True only for the last declared constant, currently WARNING.
            return state.ordinal() == values().length - 1;
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString((Data) label);
        }

        public Symbol adjustSymbol(Symbol defaultSymbol) {
            // OK carries Symbol.NIL, so for it the caller's symbol comes back unchanged; HINT and
            // WARNING cascade their own symbol after the default one.
            if (symbol.isNIL()) {
                return defaultSymbol;
            }
            return Symbol.createCascadingSymbol(new Symbol[]{defaultSymbol, symbol});
        }
    }
}

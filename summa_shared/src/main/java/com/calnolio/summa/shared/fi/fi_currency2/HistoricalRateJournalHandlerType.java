/*
 * Two handler kinds for historical-rate currency conversion journals, one created by a user and
 * one by an assistant. Each constant carries an icon and overrides the abstract German description
 * in its own body. The assistant kind layers a small gear icon over the currency icon as a
 * cascading symbol.
 */
package com.calnolio.summa.shared.fi.fi_currency2;

import com.calnolio.lisa.resources.SymbolOwner;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public enum HistoricalRateJournalHandlerType implements SymbolOwner {
    GENERATED_BY_USER(Symbol.CURRENCY_16) {
        @NotNull
        public UIText getTypeDescription() {
            return UIText.DE("Umrechnung mit historischen Kursen");
        }
    },
    /**
     * The cascading symbol combines the currency icon and the gear icon into one.
     */
    GENERATED_BY_ASSISTENT(Symbol.createCascadingSymbol(new Symbol[]{Symbol.CURRENCY_16, Symbol.SMALL_GEAR_16})) {
        @NotNull
        public UIText getTypeDescription() {
            return UIText.DE("Umrechnung mit historischen Kursen - App");
        }
    };

    private final Symbol symbol;

    private HistoricalRateJournalHandlerType(Symbol symbol) {
        this.symbol = symbol;
    }

    @NotNull
    public Symbol getSymbol() {
        return this.symbol;
    }

    @NotNull
    public abstract UIText getTypeDescription();
}

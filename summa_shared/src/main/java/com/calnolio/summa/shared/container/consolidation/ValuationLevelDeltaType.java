/*
 * Defines two valuation-level delta kinds, each pairing a UI title with an icon symbol that the
 * SymbolOwner getters expose. The consolidation kind uses a cascading symbol that layers a small
 * red bullet over the plain valuation-level icon, which sets it apart from the default kind.
 */
package com.calnolio.summa.shared.container.consolidation;

import com.calnolio.lisa.resources.SymbolOwner;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public enum ValuationLevelDeltaType implements SymbolOwner {
    CONSOLIDATION_DELTA(UIText.DE("Bewertungsebene für Konsolidierungsbuchungen"),
        Symbol.createCascadingSymbol(Symbol.VALUATIONLEVEL_16, Symbol.SMALL_BULLET_RED_16)),
    DEFAULT_DELTA(UIText.DE("Bewertungsebene"), Symbol.VALUATIONLEVEL_16);

    private final UIText title;
    private final Symbol symbol;

    ValuationLevelDeltaType(@NotNull UIText title, Symbol symbol) {
        this.title = title;
        this.symbol = symbol;
    }

    public @NotNull UIText getTitle() {
        return title;
    }

    public @NotNull Symbol getSymbol() {
        return symbol;
    }
}

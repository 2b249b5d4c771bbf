/*
 * Lists the kinds of development order, each pairing a display text with a symbol. toString
 * renders the text for the current display context, while name() keeps the constant's fixed
 * identifier.
 */
package com.calnolio.adam.shared.develop;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Types of development orders
 */
public enum DevOrderType {
    FUNCTIONAL(UIText.DE("Functional"), Symbol.BULLET_RED_16),
    TECHNICAL(UIText.DE("Technical"), Symbol.BULLET_GREY_16),
    PROTOTYPE(UIText.DE("Prototyping"), Symbol.BULLET_YELLOW_16),
    ;


    private final UIText text;
    private final Symbol symbol;

    DevOrderType(@NotNull UIText text, Symbol symbol) {
        this.text = text;
        this.symbol = symbol;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        // The UIText is cast to Data so it can be formatted for display.
        return DisplayDataFormatContextManager.toDisplayString((Data) text);
    }
}

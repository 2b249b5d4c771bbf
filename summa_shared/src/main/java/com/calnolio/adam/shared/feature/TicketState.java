/*
 * Lists the ticket workflow states, each with a German UI text, a symbol and a row format id, and
 * exposes the symbol through SymbolOwner. Only FINISHED uses the gray row format; the other three
 * use blue. toString formats the UI text for display instead of returning the constant name.
 */
package com.calnolio.adam.shared.feature;

import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.util.Resources;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public enum TicketState implements SymbolOwner {
    OPEN(UIText.DE("Offen"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_BLUE),
    IN_PROGRESS(UIText.DE("In Arbeit"), Symbol.SMALL_FLASH_16, Resources.FORMAT_CONTENT_BLUE),
    FINISHED(UIText.DE("Fertig"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_GRAY),
    REOPENED(UIText.DE("Erneut geöffnet"), Symbol.SMALL_IMPORT, Resources.FORMAT_CONTENT_BLUE);

    private final UIText text;
    /**
     * symbol and rowFormatId are not final, but nothing here reassigns them after construction.
     */
    private Symbol symbol;
    private int rowFormatId;

    TicketState(@NotNull final UIText text, final Symbol symbol, final int rowFormatId) {
        this.text = text;
        this.symbol = symbol;
        this.rowFormatId = rowFormatId;
    }

    @NotNull
    public Symbol getSymbol() {
        return symbol;
    }

    public int getRowFormatID() {
        return rowFormatId;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) text);
    }
}

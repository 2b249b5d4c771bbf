/*
 * Lists five team work states, each with a label, a 16-pixel symbol and a DevState row format id.
 * It follows ProductionState but types the label as Data, so a plain Text can replace a localized
 * UIText.
 */
package com.calnolio.adam.shared.develop;

import com.calnolio.lisa.util.Resources;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

public enum TeamState implements DevState {
    OPEN(DE("Offen"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_BLUE),
    PRODUCING(DE("In Arbeit"), Symbol.SMALL_FLASH_16, Resources.FORMAT_CONTENT_BLUE),
    INCOMPLETE(DE("Unvollst\u00E4ndig"), Symbol.SMALL_ERROR_16, Resources.FORMAT_CONTENT_RED),
    DONE(DE("Fertig"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_GRAY),
    /**
     * FILLER uses a plain Text label, so toString shows "_FILLER_" unchanged in every language.
     */
    FILLER(Text.valueOf("_FILLER_"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_GRAY);

    private final Data displayName;
    private final Symbol symbol;
    private final int rowFormatId;

    TeamState(@NotNull Data displayName, Symbol symbol, int rowFormatId) {
        this.displayName = displayName;
        this.symbol = symbol;
        this.rowFormatId = rowFormatId;
    }

    public @NotNull Symbol getSymbol() {
        return symbol;
    }

    @Override
    public int getRowFormatID() {
        return rowFormatId;
    }

    @Override
    public String toString() {
        // No cast is needed because displayName is already Data.
        return DisplayDataFormatContextManager.toDisplayString(displayName);
    }
}

/*
 * Lists six production states, each with a localized label, a 16-pixel symbol and a row format id
 * that getRowFormatID supplies for DevState. toString renders the label in the current display
 * context.
 */
package com.calnolio.adam.shared.develop;

import com.calnolio.lisa.util.Resources;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * Easier identification of states in which a ticket, feature, etc. is currently at in relation to development and production process.
 */
public enum ProductionState implements DevState {
    /**
     * OPEN and CLOSED share EMPTY_16; INCOMPLETE is the only state with the red row format and
     * CLOSED the only one with the gray format.
     */
    OPEN(DE("Offen"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_BLUE),
    GROOMING(DE("Grooming"), Symbol.SMALL_INFORMATION_16, Resources.FORMAT_CONTENT_BLUE),
    PROD_READY(DE("ProdReady"), Symbol.SMALL_OK_16, Resources.FORMAT_CONTENT_BLUE),
    PRODUCING(DE("Producing"), Symbol.SMALL_FLASH_16, Resources.FORMAT_CONTENT_BLUE),
    /**
     * The Unicode escape keeps the source ASCII while the label displays an a-umlaut.
     */
    INCOMPLETE(DE("Unvollst\u00E4ndig"), Symbol.SMALL_ERROR_16, Resources.FORMAT_CONTENT_RED),
    CLOSED(DE("Fertig"), Symbol.EMPTY_16, Resources.FORMAT_CONTENT_GRAY);

    private final UIText displayName;
    private final Symbol symbol;
    private final int rowFormatId;

    ProductionState(@NotNull UIText displayName, Symbol symbol, int rowFormatId) {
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
        return DisplayDataFormatContextManager.toDisplayString((Data) displayName);
    }
}

/*
 * Lists the financial cube kinds. Each kind has a display name, a tree symbol and a write flag.
 * VIEW is the only constant, and it is read-only.
 */
package com.calnolio.summa.shared.biintegration;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public enum CubeType {



    /**
     * FinancialCubeTreeDataNode uses this symbol as the status layer of a valid cube's icon.
     */
    VIEW(UIText.DE("Financial View Cube"), Symbol.SMALL_VIEW_16, false);

    private final UIText typeName;
    private final Symbol symbol;
    private final boolean writeEnabled;



    CubeType(@NotNull UIText typeName, Symbol symbol, boolean writeEnabled) {
        this.typeName = typeName;
        this.symbol = symbol;
        this.writeEnabled = writeEnabled;
    }

    @NotNull
    public UIText getTypeName() {
        return this.typeName;
    }

    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}

/*
 * Immutable value of a position's name, optional symbol and optional row format, compared field by
 * field; equals and hashCode use the same three fields, so equal instances hash alike.
 */
package com.calnolio.summa.shared.container.positionupdate;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The general properties of a position or position folder as edited: name, symbol and row format.
 */
public class GeneralPositionInformationContainer implements Serializable {

    @NotNull
    private final NameData name;
    @Nullable
    private final Symbol symbol;
    @Nullable
    private final Integer rowFormatID;

    public GeneralPositionInformationContainer(@NotNull NameData name, @Nullable Symbol symbol, @Nullable Integer rowFormatID) {
        this.name = name;
        this.symbol = symbol;
        this.rowFormatID = rowFormatID;
    }

    @NotNull
    public NameData getName() {
        return name;
    }

    @Nullable
    public Symbol getSymbol() {
        return symbol;
    }

    /** The row format, or null for the default one. */
    @Nullable
    public Integer getRowFormatID() {
        return rowFormatID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals an instance of this
        // class, even with equal fields.
        if (o == null || getClass() != o.getClass()) return false;
        GeneralPositionInformationContainer that = (GeneralPositionInformationContainer) o;
        // The name is compared directly because it is never null; symbol and row format match when
        // both are null.
        return name.equals(that.name) && Objects.equals(symbol, that.symbol) && Objects.equals(rowFormatID, that.rowFormatID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, symbol, rowFormatID);
    }
}

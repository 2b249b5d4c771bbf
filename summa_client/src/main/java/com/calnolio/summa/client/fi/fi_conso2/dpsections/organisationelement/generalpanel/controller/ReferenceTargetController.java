/*
 * Row-indexed data for a reference list: the row count, then for each row from 0 to count minus
 * one a non-null caption, an icon symbol, non-null link text and the target OID, plus a refresh
 * model key.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.controller;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public interface ReferenceTargetController {
    int getRowCount();

    @NotNull
    UIName getName(int row);

    Symbol getSymbol(int row);

    @NotNull
    Data getHyperlinkName(int row);

    long getHyperlinkOID(int row);

    String getRefreshModelKey();
}

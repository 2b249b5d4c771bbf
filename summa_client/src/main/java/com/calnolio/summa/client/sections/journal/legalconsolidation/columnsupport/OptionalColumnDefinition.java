/*
 * Describes one optional column: its symbol and tooltip for the toggle button, the column type
 * recorded in the context, and tests for whether a row needs the column and whether the context
 * allows it.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport;

import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

interface OptionalColumnDefinition extends SymbolOwner {

    @NotNull
    Data getToolTip();

    LegalConsolidationBEContext.ColumnType getColumnType();

    boolean shouldColumnVisibleByEntryContainer(OptionalColumnSupportable optionalColumnSupportable);

    boolean shouldColumnVisibleByContext(LegalConsolidationBEContext context);
}

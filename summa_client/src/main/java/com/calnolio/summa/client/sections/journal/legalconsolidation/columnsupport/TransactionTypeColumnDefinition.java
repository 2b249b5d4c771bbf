/*
 * Defines the optional transaction type column as a stateless singleton with its symbol, a German
 * tooltip and its column type. The context allows the column only outside profit-and-loss
 * consolidation and only while a valid node is selected.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport;

import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

final class TransactionTypeColumnDefinition implements OptionalColumnDefinition {

    static final TransactionTypeColumnDefinition INSTANCE = new TransactionTypeColumnDefinition();
    private static final UIText toolTipText = UIText.DE("Spalte 'Bewegungsart' einblenden");

    private TransactionTypeColumnDefinition() {

    }

    @NotNull
    public Symbol getSymbol() {
        return Symbol.TRANSACTIONTYPE_16;
    }

    public Data getToolTip() {
        return toolTipText;
    }

    public LegalConsolidationBEContext.ColumnType getColumnType() {
        return LegalConsolidationBEContext.ColumnType.TRANSACTIONTYPE;
    }

    public boolean shouldColumnVisibleByEntryContainer(OptionalColumnSupportable optionalColumnSupportable) {
        // A row needs the column when it has a transaction type whose object ID is not 1501; a
        // null type or that ID leaves the column unneeded.
        return optionalColumnSupportable.getTransactionType() != null
            && optionalColumnSupportable.getTransactionType().getObjectID() != 1501L;
    }

    public boolean shouldColumnVisibleByContext(LegalConsolidationBEContext context) {
        return !context.isProfitLossConsolidation() &&
                context.isValidNodeSelected();
    }
}

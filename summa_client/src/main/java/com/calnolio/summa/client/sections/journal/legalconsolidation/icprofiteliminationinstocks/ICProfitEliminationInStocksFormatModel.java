/*
 * Supplies cell and row formats for the single-relation IC profit elimination tree table.
 * getCellFormat gives entry and booking-detail rows a traversable left format in the
 * transaction-type and partner columns, and gives every account-column cell a new format with a
 * black border. All other cells get null. getRowFormat takes the superclass row format and, only
 * for header rows of UnsubstantialConsolidationFormatNode, adds a gray border to a clone of it.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.client.sections.journal.legalconsolidation.AbstractLegalConsolidationBEFormatModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.sections.journal.legalconsolidation.UnsubstantialConsolidationFormatNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.BookingDataDetailNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedBookingDataDetailNode;

final class ICProfitEliminationInStocksFormatModel extends AbstractLegalConsolidationBEFormatModel<ICProfitEliminationInStocksSingleRelationContext> {

    /**
     * Cloned once per model, and the same instance is returned for every matching cell.
     */
    private final LNCellFormat traversableLeftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

    public ICProfitEliminationInStocksFormatModel(ICProfitEliminationInStocksSingleRelationContext panelContext) {
        super(panelContext, false);
    }

    @Override
    public LNCellFormat getCellFormat(Object row, int column, boolean hasFocus) {
        LNCellFormat format = null;

        // The column type is looked up in the single-relation panel context, so the column layout
        // follows that context.
        LegalConsolidationBEContext.ColumnType columnType = getPanelContext().getColumnType(column);

        if ((row instanceof ConsolidationDefaultEntryNode
                || row instanceof ConsolidationDeferredTaxesNode
                || row instanceof ExtendedBookingDataDetailNode
                || row instanceof BookingDataDetailNode)
                && (columnType == LegalConsolidationBEContext.ColumnType.TRANSACTIONTYPE
                || columnType == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER)) {
            format = traversableLeftFormat;
        }
        // Applies to every row type in the account column. A fresh LNCellFormat is built on each
        // call, so changing it does not affect other cells.
        if (columnType == LegalConsolidationBEContext.ColumnType.ACCOUNT) {
            format = new LNCellFormat();
            format.setBorderStyle(3, LNCellBorderStyle.BLACK);
        }

        // Stays null for cells that match neither case.
        return format;
    }

    @Override
    public LNCellFormat getRowFormat(Object row, boolean selected) {
        LNCellFormat rowFormat = super.getRowFormat(row, selected);

        if (row instanceof UnsubstantialConsolidationFormatNode
                && ((UnsubstantialConsolidationFormatNode) row).getType() == UnsubstantialConsolidationFormatNode.Type.HEADER) {
            // The superclass result is cloned before the border is set, so the object it returned
            // is left unchanged.
            rowFormat = rowFormat.cloneFormat();
            rowFormat.setBorderStyle(1, LNCellBorderStyle.GRAY);
        }

        return rowFormat;
    }

}

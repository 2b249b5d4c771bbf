/*
 * Supplies cell and row formats for the IC-profit-elimination relation tree table. Relation rows
 * get a gray separator when their first consolidation unit differs from the previous relation's.
 * Account cells share one format. Partner and booking cells get formats only on default entry
 * rows. The relation order comes from the tree-table model passed in, which must list the same
 * relation nodes the table shows.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.client.sections.journal.legalconsolidation.AbstractLegalConsolidationBEFormatModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;

public final class ICProfitEliminationInStocksBERelationsFormatModel
        extends AbstractLegalConsolidationBEFormatModel<ICProfitEliminationInStocksContext> {

    /**
     * One shared instance, returned for every account cell in every row.
     */
    private final LNCellFormat accountFormat = new LNCellFormat();
    private final LNCellFormat partnerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    /**
     * Booking cells are drawn in the hyperlink color, which is set in the constructor.
     */
    private final LNCellFormat bookingFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();

    /**
     * Used only to find each relation's position and its predecessor in getRowFormat.
     */
    private final ICProfitEliminationInStocksTreeTableModel relationList;

    public ICProfitEliminationInStocksBERelationsFormatModel(ICProfitEliminationInStocksContext panelContext,
                                                             ICProfitEliminationInStocksTreeTableModel relationList) {
        super(panelContext, true);
        this.relationList = relationList;
        accountFormat.setBorderStyle(3, LNCellBorderStyle.BLACK);
        bookingFormat.setForeground(LookAndFeel.COLOR_HYPERLINK);
    }

    @Override
    public LNCellFormat getRowFormat(Object rowValue, boolean rowSelected) {
        final LNCellFormat rowFormat = super.getRowFormat(rowValue, rowSelected).cloneFormat();
        if (rowValue instanceof ICProfitEliminationInStocksRelationNode) {
            // indexOf returns -1 for a node not in the list, so the > 0 check skips both unknown
            // rows and the first relation. For relations whose first units have ids A, A, B, only
            // the third row gets the gray border.
            final int indexInList = relationList.getRelationNodes().indexOf((ICProfitEliminationInStocksRelationNode) rowValue);
            // separate relations of different first consolidation units
            if (indexInList > 0
                    && ((ICProfitEliminationInStocksRelationNode) rowValue).getContainer().getConsolidationUnit1().getObjectID()
                    != ((ICProfitEliminationInStocksRelationNode) relationList.getRelationNodes().get(indexInList - 1))
                    .getContainer().getConsolidationUnit1().getObjectID()) {
                rowFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
            }
        }
        return rowFormat;
    }

    @Override
    public LNCellFormat getCellFormat(Object rowValue, int column, boolean rowSelected) {
        // The column type is looked up by column index in the panel context.
        final LegalConsolidationBEContext.ColumnType type = getPanelContext().getColumnType(column);
        if (type == LegalConsolidationBEContext.ColumnType.ACCOUNT) {
            return accountFormat;
        }
        // Partner and booking formats apply only to default entry rows. Relation rows in those
        // columns fall through to null.
        if (type == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER
                && rowValue instanceof ConsolidationDefaultEntryNode) {
            return partnerFormat;
        }
        if (type == LegalConsolidationBEContext.ColumnType.BOOKING
                && rowValue instanceof ConsolidationDefaultEntryNode) {
            return bookingFormat;
        }
        // null for every column and row combination not matched above.
        return null;
    }
}

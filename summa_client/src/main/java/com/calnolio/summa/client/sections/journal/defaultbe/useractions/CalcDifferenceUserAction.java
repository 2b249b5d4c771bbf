/*
 * A list-editor action that resolves a debit/credit difference by changing the focused row's
 * booking values. isUsable enables it only when one row is selected and none of the selected
 * columns is of type OTHERS. When requireDifference is set, it also requires the block to report a
 * difference. execute finds the focused row and, for each selected column, asks the block
 * container for the difference on the mapped value column. It subtracts that difference from the
 * row's booking value and then publishes CALCULATOR_IS_DONE with the sub-block ID on the section
 * model.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.useractions;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.summa.client.sections.journal.defaultbe.ConfigListEditorModel;
import com.calnolio.summa.client.sections.journal.defaultbe.ToolbarButtonSelectionContext;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.ColumnTypeWrapper;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public final class CalcDifferenceUserAction extends ListEditorUserAction {

    private final BlockContainer blockContainer;
    private final long subBlockId;
    private final ConfigListEditorModel listEditorModel;
    private final DPSectionModel dpSectionModel;
    private final ToolbarButtonSelectionContext toolbarContext;
    /**
     * When false, the action stays usable for a balanced block; execute then computes a difference
     * of zero and changes no value.
     */
    private final boolean requireDifference;

    public CalcDifferenceUserAction(BlockContainer blockContainer, long subBlockId, ListEditor listEditor, ConfigListEditorModel listEditorModel, DPSectionModel dpSectionModel, ToolbarButtonSelectionContext toolbarContext, boolean requireDifference) {
        super(listEditor, UIText.DE("Differenz aufl\u00f6sen"), Symbol.DIFFERENCE_ELIMINATION_16, LNKeyStroke.CALCULATOR);

        this.blockContainer = blockContainer;
        this.subBlockId = subBlockId;
        this.listEditorModel = listEditorModel;
        this.dpSectionModel = dpSectionModel;
        this.toolbarContext = toolbarContext;
        this.requireDifference = requireDifference;
    }

    @Override
    protected void execute(ListEditorSelection selection) {
        int focusedRow = selection.getFocusedRow();

        Row row;
        // -101 selects the credit/debit rows of the block
        if (subBlockId == -101L) {
            // For any other sub-block ID, the row comes from that sub-block, using the same
            // focused row index.
            row = blockContainer.getCreditDebitRow(focusedRow);
        } else {
            row = blockContainer.getSubBlock(subBlockId).getRowAt(focusedRow);
        }

        // Only accounts whose type has unit type 11 are adjusted. Other rows return here without
        // setting or firing CALCULATOR_IS_DONE.
        if (row.getAccount().getType().getUnitType() != 11) {
            return;
        }

        for (int listEditorColIx = selection.getFirstSelectedColumn(); listEditorColIx <= selection.getLastSelectedColumn(); listEditorColIx++) {

            ColumnTypeWrapper wrappedColumn = listEditorModel.getWrappedColumn(listEditorColIx);
            // Example: an internal column that maps to model column 5 adjusts value column 4.
            // Selecting both of them adjusts column 4 twice, each time with a freshly calculated
            // difference.
            int colIx;
            if (wrappedColumn.getColumnType() == ColumnTypeWrapper.ColumnType.VALUE) {
                // If a value column is selected:
                colIx = wrappedColumn.getMappedColumn();
            } else {
                // Or the "active" value column, if an internal column is selected:
                colIx = wrappedColumn.getMappedColumn() - 1;
            }
            // The cumulated-values toggle and the currency's decimal digits are re-read for every
            // column and passed to the difference calculation.
            boolean cumulatedValues = toolbarContext.showCumulatedValues();
            TransactionCurrencyTreeDataNode transactionCurrency = (TransactionCurrencyTreeDataNode) dpSectionModel.get("transactionCurrency");
            // The difference is subtracted, so a value of 1000 with a difference of 250 becomes
            // 750, and a negative difference raises the value.
            long difference = blockContainer.calculateDebitCreditDifference(subBlockId, colIx,
                                                                            cumulatedValues, transactionCurrency.getDecimalDigits());

            if (difference != 0) {
                BookingValueContainer bookingValueContainer = row.getBookingValueContainerAt(colIx);
                // A missing container is created and stored under the value column, so the
                // subtraction starts from a new container's own getValue.
                if (bookingValueContainer == null) {
                    bookingValueContainer = new BookingValueContainer();
                    row.putBookingValueContainer(colIx, bookingValueContainer);
                }
                bookingValueContainer.setValue(bookingValueContainer.getValue() - difference);
            }
        }
        // The sub-block ID is stored before the event fires so that listeners can read which block
        // was recalculated.
        dpSectionModel.set("CALCULATOR_IS_DONE", subBlockId);
        dpSectionModel.firePropertyChange("CALCULATOR_IS_DONE");
    }

    @Override
    protected boolean isUsable(ListEditorSelection selection) {
        if (selection.isEmptyRowSelected()) {
            return false;
        } else if (selection.isHeaderOrFooterSelected()) {
            return false;
        } else if (!selection.isSelected()) {
            return false;
        } else if (selection.getFirstSelectedRow() != selection.getLastSelectedRow()) {
            return false;
        } else {
            TransactionCurrencyTreeDataNode transactionCurrency;
            transactionCurrency = (TransactionCurrencyTreeDataNode) dpSectionModel.get("transactionCurrency");
            // The difference check uses the same cumulated setting and currency digits as execute.
            if (requireDifference && !blockContainer.hasDebitCreditDifference(subBlockId, toolbarContext.showCumulatedValues(), transactionCurrency.getDecimalDigits(), true)) {
                return false;
            } else {
                for (int colIx = selection.getFirstSelectedColumn(); colIx <= selection.getLastSelectedColumn(); colIx++) {
                    ColumnTypeWrapper wrappedColumn = listEditorModel.getWrappedColumn(colIx);
                    // A single OTHERS column anywhere in the selected range disables the action;
                    // VALUE columns and internal columns are accepted.
                    if (wrappedColumn.getColumnType() == ColumnTypeWrapper.ColumnType.OTHERS) {
                        return false;
                    }
                }
                return true;
            }
        }
    }
}

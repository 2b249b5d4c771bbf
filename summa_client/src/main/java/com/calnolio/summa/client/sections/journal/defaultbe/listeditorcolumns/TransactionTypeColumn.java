/*
 * Supplies one list-editor column that shows and edits the transaction type of each journal row.
 * getValue reads the row's type. When that type is missing or is the default type, it returns the
 * default type, or null if the list editor model is not usable, and for most accounts it also
 * writes the default back through setValue. getCellFormat and getCellType decide per row whether
 * the cell is a transaction type cell with the shared selection editor. That happens only when the
 * row's account has a position model type that supports transaction categories. The rows list is
 * indexed directly by table row index, so it must stay aligned with the table.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNCellInfo;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.journal.defaultbe.ConfigListEditorModel;
import com.calnolio.summa.client.sections.journal.defaultbe.ToolbarButtonSelectionContext;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeUtil;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public final class TransactionTypeColumn implements PositionModelColumn<TransactionTypeTreeDataNode> {

    final List<Row> rows;
    final LNCellFormat cellFormat;
    final TransactionTypeSelectionField transactionTypeField;
    final long subBlockId;
    final BlockContainer blockContainer;
    final ToolbarButtonSelectionContext toolbarContext;
    private ConfigListEditorModel listEditorModel;

    public TransactionTypeColumn(ConfigListEditorModel listEditorModel, long subBlockId, List<Row> rows,
                                 BlockContainer blockContainer, ToolbarButtonSelectionContext toolbarContext) {
        this.listEditorModel = listEditorModel;
        this.subBlockId = subBlockId;
        this.rows = rows;
        // Cloned so that installing the editor and alignment below changes only this column's
        // format, not the shared factory format.
        cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        this.blockContainer = blockContainer;
        this.toolbarContext = toolbarContext;
        // One selection field serves every row, so the account check and the choice root are
        // redone each time editing starts rather than fixed at construction.
        transactionTypeField = new TransactionTypeSelectionField() {

            @Override
            public void startEditing(LNCellInfo cellInfo) {
                int currentRow = cellInfo.getCurrentRow();
                Row row = rows.get(currentRow);
                // The account is re-fetched from AccountManager by the row account's object ID.
                // This assumes the row has an account; getCellFormat only attaches this editor to
                // rows whose account is non-null.
                AccountTreeDataNode account = AccountManager.getInstance().getAccount(row.getAccount().getObjectID());
                if (!isAccountSupportingCategories(account)) {
                    abortEditing();
                } else {
                    // The root is set before super.startEditing so the field opens on the
                    // account's own transaction category.
                    setRoot(account.getTransactionCategory());
                    super.startEditing(cellInfo);
                }
            }
        };

        // The config allows a null selection; setValue passes every value through
        // getTransactionTypeOrDefault before storing it.
        transactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES_NULL_ALLOWED);
        cellFormat.setCellEditor(transactionTypeField);
        cellFormat.setVerticalAlignment(ConfigListEditorModel.CELL_ALIGNMENT_VERTICAL_BOTTOM);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransactionTypeTreeDataNode getValue(Row row, int rowIndex, int columnIndex) {
        AccountTreeDataNode account = row.getAccount();

        if (account != null) {
            // Accounts whose transaction category has object ID 1510 only display the default and
            // never have it written into the row. If such a row holds an explicit non-default
            // type, control falls through to return it.
            if (account.getTransactionCategory().getObjectID() == 1510L) {
                if (row.getTransactionType() == null || row.getTransactionType().isDefaultTransactionType()) {
                    //no transaction type was set in the crs, so the value has to be defaulted
                    return listEditorModel.isUsable() ? TransactionTypeUtil.getDefaultTransactionType() : null;
                }
            } else if (row.getTransactionType() == null
                       || row.getTransactionType().isDefaultTransactionType()) {
                //no transaction type was set in the crs, so the value has to be defaulted
                if (listEditorModel.isUsable()) {
                    // Writing from a getter is kept cheap by setValue's equality check. For
                    // example, a row with a null type and a usable model gets the default stored
                    // on the first render; later renders find the same type and setValue returns
                    // early.
                    setValue(row, TransactionTypeUtil.getDefaultTransactionType(), columnIndex);
                }
                // The usable check is repeated because the write above is skipped when the model
                // is not usable, yet the display must still return null.
                return listEditorModel.isUsable() ? TransactionTypeUtil.getDefaultTransactionType() : null;
            }
        }
        // Reached when the row has no account or holds an explicit non-default type.
        return row.getTransactionType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Row row, TransactionTypeTreeDataNode value, int columnIndex) {
        // The row stores the result of getTransactionTypeOrDefault, not the raw editor value, so a
        // null from the null-allowed selection field is not stored as given.
        TransactionTypeTreeDataNode transactionType = TransactionTypeUtil.getTransactionTypeOrDefault(value);
        // Util.equals is used for the comparison, so an unchanged type is never reassigned to the
        // row.
        if (Util.equals(row.getTransactionType(), transactionType)) {
            return;
        }
        row.setTransactionType(transactionType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean hasFocus) {
        LNCellFormat format;
        // Rows whose account supports categories share the single editable cellFormat. Other rows
        // get a fresh traversable format without this column's editor or bottom alignment.
        if (isCellSupportingCategories(row, rowIndex)) {
            format = cellFormat;
        } else {
            format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        }
        // Unfocused cells get a copy with the editor removed, so editing is offered only in the
        // focused cell and the shared cellFormat keeps its editor.
        if (!hasFocus) {
            format = format.cloneFormat();
            format.setCellEditor(null);
        }
        return format;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LNTableCellType getCellType(int rowIndex) {
        // A null cell type is returned for negative indices and for rows whose account lacks
        // category support.
        return isRowSupportingCategories(rowIndex) ? SummaKeys.CellTypes.TRANSACTION_TYPE_CELL_TYPE : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnLabelSpanning() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Data getColumnLabel() {
        return UIText.DE("Bewegungsart");
    }

    /**
     * Returns wheter or not the cell in the given row is supporting booking
     * value categories.
     */
    private boolean isRowSupportingCategories(int rowIndex) {
        // A negative index yields false before rows.get is reached.
        return rowIndex >= 0 && isCellSupportingCategories(rows.get(rowIndex), rowIndex);
    }

    /**
     * Returns wheter or not the cell in the given row is supporting booking
     * value categories.
     */
    private boolean isCellSupportingCategories(Row row, int rowIndex) {
        if (rowIndex >= 0) {
            AccountTreeDataNode account = row.getAccount();
            return account != null && isAccountSupportingCategories(account);
        } else {
            return false;
        }
    }

    /**
     * Checks whether a given account model supports transaction types.
     *
     * @param account an account
     * @return is support
     */
    private boolean isAccountSupportingCategories(AccountTreeDataNode account) {

        // Support is decided by the type of the financial position model that StatisticsUtil finds
        // for the account's position model OID, not by the account itself.
        return StatisticsUtil.getFinancialPositionModelNode(account.getPositionModelOID()).getPositionModelType()
                .isElementsSupportTransactionCategories();
    }

}

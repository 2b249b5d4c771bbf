/*
 * Table model for editing the rows of one position model within a block container: either one
 * sub-block, or one of the two combined ids -101L and -102L, which read their rows from lists the
 * block container keeps for them. Each cell read or write first picks the row source from
 * positionModelOID, then delegates to a PositionModelColumn. Those columns are built by
 * rebuildColumns from the toolbar selection context, so the column list stays empty, and
 * getColumnCount returns zero, until refresh runs. Footers show the model name, totals and
 * debit/credit codes, and turn totals red when debit and credit differ. Every model change also
 * fires "container" on the section model.
 */
package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.AccountColumn;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.ColumnTypeWrapper;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.CreditDebitColumn;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.DescriptionColumn;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.GroupColumn;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.LegalEntityPartnerColumn;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.PositionModelColumn;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.ProfitCenterColumn;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.TransactionTypeColumn;
import com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns.ValueColumn;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigListEditorModel extends AbstractListEditorSortableModel<Row> {
    public static final int CELL_ALIGNMENT_VERTICAL_BOTTOM = 3;
    /**
     * Property that is fired when the debit/credit difference state of a footer cell changes.
     */
    static final String SUM_DEBIT_CREDIT_PROPERTY = "SumDebitCredit";

    /**
     * Decides which rows the model shows. It is one of the debit ids (1717L, -1717L), the credit
     * ids (1818L, -1818L), the combined ids (-101L, -102L), or any other sub-block id.
     */
    private final long positionModelOID;
    private final BlockContainer blockContainer;
    private final List<PositionModelColumn> columns = new ArrayList<>();
    /**
     * The row list fetched once in the constructor from the block container; getList hands this
     * same reference to the base class for sorting and moving.
     */
    private final List<Row> rows;
    /**
     * Keyed by visible column index and filled in step with columns by rebuildColumns; lookups for
     * unknown indices return null.
     */
    private final Map<Integer, ColumnTypeWrapper> columnWrappers = new HashMap<>();

    private final ToolbarButtonSelectionContext selectionContext;
    private final ClarkAppFrameViewConfig viewConfig;
    private final LNCellFormat defaultCellFormat;
    private final boolean allowEdit;
    private final DPSectionModel sectionModel;
    /**
     * Only stored and read through isUsable/setUsable; nothing in this class changes its behaviour
     * based on it.
     */
    private boolean usable = false;
    /**
     * True between startChange and endChange; while set, setValue and removeRows defer their
     * notifications.
     */
    private boolean changing = false;
    /**
     * Insertion ordered and free of duplicates, so a column edited many times during a batch is
     * notified once, in order of first change.
     */
    private final Set<Integer> changedColumns = new LinkedHashSet<>();

    /**
     * Only the id's side matters. A debit id accepts only debit ids, a credit id only credit ids,
     * and a combined id accepts any debit, credit or combined id. Any other id must match exactly.
     * For example, 1717L with -1717L gives true, 1717L with 1818L gives false, and -101L with
     * 1818L gives true.
     */
    public static boolean arePositionModelsCompatible(long positionModelOID, long otherPositionModelOID) {
        if (isDebit(positionModelOID)) {
            return isDebit(otherPositionModelOID) || isCombinedPositionModel(positionModelOID);
        } else if (isCredit(positionModelOID)) {
            return isCredit(otherPositionModelOID) || isCombinedPositionModel(positionModelOID);
        } else if (isCombinedPositionModel(positionModelOID)) {
            return isDebit(otherPositionModelOID) || isCredit(otherPositionModelOID) || isCombinedPositionModel(otherPositionModelOID);
        }
        return positionModelOID == otherPositionModelOID;

    }

    /**
     * Accounts whose model is a ledger but not a statistic book are folded onto the plain debit or
     * credit id, according to isDebitValueHolder. All other accounts keep their own id, so a
     * ledger account is compatible with a debit or credit editor.
     */
    public static long getPositionModelOID(AccountTreeDataNode accountNode) {
        final long positionModelOID = accountNode.getPositionModelOID();
        if (StatisticsUtil.isLedgerButNotStatisticBook(positionModelOID)) {
            if (accountNode.isDebitValueHolder()) {
                return 1717L;
            }
            return 1818L;
        }
        return positionModelOID;
    }

    /**
     * True for the debit, credit and combined ids. For a statistic or other sub-block id it is
     * false.
     */
    public static boolean hasDebitCreditContext(long positionModelOID) {
        return isDebit(positionModelOID) || isCredit(positionModelOID) || isCombinedPositionModel(positionModelOID);
    }

    public static boolean isDebit(long positionModelOID) {
        return positionModelOID == 1717L || positionModelOID == -1717L;
    }

    public static boolean isCredit(long positionModelOID) {
        return positionModelOID == 1818L || positionModelOID == -1818L;
    }

    private static boolean isCombinedPositionModel(long positionModelOID) {
        return positionModelOID == -101L
                || positionModelOID == -102L;
    }

    public ConfigListEditorModel(long pmOID, BlockContainer blockContainer, ClarkAppFrameViewConfig viewConfig,
                                 ToolbarButtonSelectionContext buttonSelection, DPSectionModel section, boolean allowEdit) {
        // Starts with zero columns; the real columns only exist after refresh calls
        // rebuildColumns.
        super(0, AccountPositionEditor.VALUE_HOLDER_CELL_TYPE);
        this.setFooterRowPresent(true);
        this.blockContainer = blockContainer;
        this.viewConfig = viewConfig;
        this.selectionContext = buttonSelection;
        positionModelOID = pmOID;

        // The same three-way choice of row source recurs in getValue, getRow, insertRow,
        // calculateTotalSum and rebuildColumns, and all of them must agree for indices to line up.
        if (positionModelOID == -101L) {
            rows = blockContainer.getCreditDebitRows();
        } else if (positionModelOID == -102L) {
            rows = blockContainer.getAutoCompleteRowsForLedger();
        } else {
            rows = blockContainer.getSubBlock(positionModelOID).getRows();
        }
        // Null groups compare as the empty string, so ungrouped rows sort together ahead of any
        // non-empty group name.
        this.setRowComparator((r1, r2) -> {
            String group1 = r1.getGroup() == null ? "" : r1.getGroup();
            String group2 = r2.getGroup() == null ? "" : r2.getGroup();

            return group1.compareTo(group2);
        });

        this.setKeyExtractor(Row::getGroup);
        sectionModel = section;
        defaultCellFormat = LNCellFormatFactory.createCellFormat(false, (byte) 1, (byte) 7).cloneFormat();
        this.allowEdit = allowEdit;
    }

    public boolean isUsable() {
        return usable;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public boolean showColumnLabels() {
        return false;
    }

    /**
     * The base 1 is the account column. Each optional leading column adds one, so with grouping,
     * profit center, partner and transaction type all shown the first five columns stay fixed.
     */
    @Override
    public int getNonScrollableColumnCount() {
        int cnt = 1;
        if (selectionContext.showGroupingColumn()) {
            cnt += 1;
        }
        if (selectionContext.showProfitCenterColumn()) {
            cnt += 1;
        }
        if (selectionContext.showLegalEntityPartnerColumn()) {
            cnt += 1;
        }
        if (selectionContext.showTransactionTypeColumn()) {
            cnt += 1;
        }
        return cnt;
    }

    /**
     * Assumes indices are ascending. Each removal shifts later rows up by one, so the decreasing
     * offset corrects the next index. For example, [2, 5] removes row 2, then row 4, which is the
     * original row 5.
     */
    @Override
    public void removeRows(List<Integer> indices) {
        int offset = 0;
        for (int rowIndex : indices) {
            this.getList().remove(rowIndex + offset--);
            /* shift the index so removed rows are accounted for */
        }

        // Only the combined models need their debit/credit configurations recomputed after the row
        // list changes; see updateConfigurations.
        updateConfigurations();

        if (!this.changing) {
            this.fireModelChanged();
        }
    }

    /**
     * Moving and sorting change row order, so the combined models refresh their configurations
     * before listeners are told.
     */
    @Override
    public void moveRow(int sourceIndex, int destinationIndex) {
        super.moveRow(sourceIndex, destinationIndex);

        updateConfigurations();

        this.fireModelChanged();
    }

    @Override
    public void sortRows() {
        super.sortRows();

        updateConfigurations();
        this.fireModelChanged();
    }

    @Override
    public boolean isMasterColumnValueInsertable(Object value) {
        return value instanceof AccountTreeDataNode;
    }

    /**
     * Silently ignores null and accounts whose model is not compatible with this editor, as
     * decided by arePositionModelsCompatible on the account's mapped model id.
     */
    public void insertRow(int row, Object value) {
        AccountTreeDataNode dataNode;

        if (value == null) {
            return;
        } else {
            dataNode = (AccountTreeDataNode) value;
        }

        if (!arePositionModelsCompatible(this.positionModelOID, ConfigListEditorModel.getPositionModelOID(dataNode))) {
            return;
        }
        TransactionTypeTreeDataNode transactionTypeNode = null;
        // Accounts outside transaction category 1510L get the placeholder empty transaction type;
        // accounts in that category start with none.
        if (dataNode.getTransactionCategory().getObjectID() != 1510L) {
            transactionTypeNode = TransactionTypeTreeDataNode.FAKED_EMPTY_TRANSACTIONTYPE;
        }
        Row newRow = new Row((AccountTreeDataNode) value).setTransactionType(transactionTypeNode);

        // If there is a ProfitCenter column, try to set a matching initial ProfitCenter
        ProfitCenterColumn columnInstance = findProfitCenterColumn();
        if (columnInstance != null) {
            columnInstance.setValidInitialProfitCenterIn(newRow);
        }
        // Combined models insert into their shared list and then recompute debit/credit
        // configurations. Other models insert through the sub-block's own addRowAt.
        if (positionModelOID == -101L) {
            this.getList().add(row, newRow);
            blockContainer.updateDebitCreditConfigurations();
        } else if (positionModelOID == -102L) {
            this.getList().add(row, newRow);
            blockContainer.updateDebitCreditAutoCompleteConfigurations();

        } else {
            blockContainer.getSubBlock(positionModelOID).addRowAt(row, newRow);
        }
        // The full model change is fired first, then the master column is notified so
        // value-dependent views refresh.
        fireModelChanged();
        notifyColumnValueChanged(getMasterColumnIndex());

        int offset = selectionContext.showProfitCenterColumn() ? 1 : 0;
        int legalEntityPartnerColumn = offset + (selectionContext.showLegalEntityPartnerColumn() ? 1 : 0);
        int transactionTypeColumn = legalEntityPartnerColumn + (selectionContext.showTransactionTypeColumn() ? 1 : 0);

        if (selectionContext.showProfitCenterColumn()) {

            notifyColumnValueChanged(offset);
        }
        if (selectionContext.showLegalEntityPartnerColumn()) {

            notifyColumnValueChanged(legalEntityPartnerColumn);
        }
        if (selectionContext.showTransactionTypeColumn()) {

            notifyColumnValueChanged(transactionTypeColumn);
        }

    }

    /**
     * Resolves the row through the same source as getRow and passes both indices on, because
     * column instances use the index to find their booking month.
     */
    @Override
    public Object getValue(int row, int column) {
        PositionModelColumn testColumn = columns.get(column);
        if (positionModelOID == -101L) {
            return testColumn.getValue(blockContainer.getCreditDebitRow(row), row, column);
        } else if (positionModelOID == -102L) {
            return testColumn.getValue(blockContainer.getAutoCompleteRow(row), row, column);
        } else {
            return testColumn.getValue(blockContainer.getSubBlock(positionModelOID).getRowAt(row), row, column);
        }
    }

    /**
     * Outside a batch each edit fires at once. Inside startChange/endChange only the column index
     * is recorded and endChange notifies it later.
     */
    @Override
    public void setValue(int row, int column, Object value) {
        Row tRow = getRow(row);
        PositionModelColumn tColumn = columns.get(column);
        tColumn.setValue(tRow, value, column);

        if (!changing) {
            this.fireModelChanged();
            notifyColumnValueChanged(column);
        } else {
            changedColumns.add(column);
        }

    }

    /**
     * Starts from the column's own format. A value cell whose booking value has historical
     * exchange rates gets a traversable right-aligned format with a number editor and a red-corner
     * border. Border slot 0 is dashed only on the first row of a new group, and only when the
     * table is sorted with the group column first; otherwise it is cleared.
     */
    public LNCellFormat getCellFormat(int row, int column) {
        LNCellFormat format;
        Row myRow = getRow(row);
        PositionModelColumn myColumn = columns.get(column);
        format = myColumn.getCellFormat(myRow, row, column, allowEdit);
        // Overwrite cell format for values columns with historical exchange rates
        if (myColumn instanceof ValueColumn) {
            // Subtracting the column offset turns the table column into the booking month index
            // used by the row's value containers.
            final int dataIndex = column - ((ValueColumn) myColumn).getColumnOffset();
            final BookingValueContainer valueContainer = myRow.getBookingValueContainerAt(dataIndex);
            final boolean hasHistoricalExchangeRate = valueContainer != null && valueContainer.hasHistoricalRates();
            if (hasHistoricalExchangeRate) {
                format = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
                format.setCellEditor(new FormattedNumberField());
                format.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
            }
        }
        if (isSorted() && isGroupStart(row) && columns.get(0) instanceof GroupColumn) {
            format.setBorderStyle(0, LNCellBorderStyle.BLACK_DASHED);
        } else {
            format.setBorderStyle(0, null);
        }
        return format;
    }

    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
        return getCellFormat(0, this.getMasterColumnIndex());
    }

    @Override
    public LNTableCellType getCellType(int row, int column) {
        return columns.get(column).getCellType(row);
    }

    @NotNull
    public Data<?> getColumnLabel(int column, final int unused) {
        return columns.get(column).getColumnLabel();
    }

    @Override
    public int getColumnLabelCellSpanning(final int column, final int unused) {
        return columns.get(column).getColumnLabelSpanning();
    }

    /**
     * The account column shows the model's name, value columns show the signed total for their
     * month, and credit/debit columns show the debit or credit code of that total. Any other
     * column has no footer value.
     */
    @Override
    public Object getFooterValue(int column) {
        Object footerElement = null;
        PositionModelColumn myColumn = columns.get(column);

        final boolean showValues = selectionContext.showCumulatedValues();

        if (myColumn instanceof AccountColumn) {

            return this.getAccountFooterData();

        } else if (myColumn instanceof ValueColumn) {

            footerElement = signedForDisplay(calculateTotalSum(column - ((ValueColumn) myColumn).getColumnOffset(), showValues, getCurrency().getDecimalDigits()));

        } else if (myColumn instanceof CreditDebitColumn) {

            footerElement = debitCreditCode(calculateTotalSum(column - ((CreditDebitColumn) myColumn).getColumnOffset(), showValues, getCurrency().getDecimalDigits()));
        }

        return footerElement;
    }

    /**
     * Red marks a debit/credit imbalance. The account footer checks it only for 1717L, 1818L and
     * -101L, and value and credit/debit footers check it only for those same ids. For -101L a
     * value or credit/debit total counts as unbalanced when the ledger's credit/debit sum for that
     * month is not zero. Every other id keeps the uncoloured formats.
     */
    @Override
    public LNCellFormat getFooterCellFormat(int column) {
        PositionModelColumn myColumn = columns.get(column);

        final boolean showValues = selectionContext.showCumulatedValues();
        LNCellFormat format = LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_LEFT;

        if (myColumn instanceof AccountColumn) {
            if (positionModelOID == 1717L
                    || positionModelOID == 1818L
                    || positionModelOID == -101L) {

                // Sums are computed with the transaction currency's decimal digits, so a missing
                // currency in the section model would stop footer formatting here.
                final boolean hasDifference = blockContainer.hasDebitCreditDifference(positionModelOID, showValues, getCurrency().getDecimalDigits(), true);
                final LNCellFormat validationFormat = ((AccountColumn) myColumn).getInvalidNotValidFormat();
                validationFormat.setForeground(hasDifference ? LookAndFeel.COLOR_FOREGROUND_RED : Color.BLACK);
                return validationFormat;
            }
            return format;

        } else if (myColumn instanceof ValueColumn) {
            format = ((ValueColumn) myColumn).getTotalValueFormat();
            if (positionModelOID == 1717L || positionModelOID == 1818L) {
                updateValueDifferenceColor(column, (ValueColumn) myColumn, format);
            } else if (positionModelOID == -101L) {
                final int index = column - ((ValueColumn)myColumn).getColumnOffset();
                final long sum = blockContainer.calculateTotalSumCreditDebitForLedger(
                        -101L, index, showValues, getCurrency().getDecimalDigits(), true).longValue();
                format.setForeground((sum != 0) ? LookAndFeel.COLOR_FOREGROUND_RED : Color.BLACK);

            }

            return format;

        } else if (myColumn instanceof CreditDebitColumn) {
            final CreditDebitColumn creditDebitColumn = (CreditDebitColumn) myColumn;
            if (positionModelOID == 1717L || positionModelOID == 1818L) {
                return updateCreditDebitColor(column, creditDebitColumn);
            } else if (positionModelOID == -101L) {
                final LNCellFormat totalFormat = creditDebitColumn.getTotalFormat();
                final int index = column - creditDebitColumn.getColumnOffset();
                final long sum = blockContainer.calculateTotalSumCreditDebitForLedger(
                        -101L, index, showValues, getCurrency().getDecimalDigits(), true).longValue();
                totalFormat.setForeground((sum != 0) ? LookAndFeel.COLOR_FOREGROUND_RED : Color.BLACK);
                return totalFormat;
            }
            return defaultCellFormat;

        }

        return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT;

    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    @Override
    public void startChange() {
        super.startChange();
        changing = true;
    }

    /**
     * Clears the flag before firing, so the notifications below are not swallowed. Each column
     * edited during the batch is notified once, and the set is emptied for the next batch.
     */
    @Override
    public void endChange() {
        super.endChange();
        changing = false;
        fireModelChanged();
        for (Integer tColumn : changedColumns) {
            notifyColumnValueChanged(tColumn);
        }
        changedColumns.clear();
    }

    public ColumnTypeWrapper getWrappedColumn(int column) {
        return columnWrappers.get(column);
    }

    /**
     * Only value cells whose booking value container exists have a tooltip. Every other cell
     * returns UIName.NIL.
     */
    @NotNull
    @Override
    public Data<?> getToolTip(final int row, final int column) {
        final PositionModelColumn modelColumn = columns.get(column);
        if (modelColumn instanceof ValueColumn) {
            final int valueIdx = column - ((ValueColumn) modelColumn).getColumnOffset();
            final Row rowAt = getRow(row);
            final BookingValueContainer valueContainer = rowAt.getBookingValueContainerAt(valueIdx);
            if (valueContainer != null) {
                return valueContainer.getToolTip();
            }
        }
        return UIName.NIL;
    }

    /**
     * Columns must be rebuilt before firing, because rebuildColumns itself fires nothing.
     */
    void refresh() {
        rebuildColumns();
        fireModelChanged();

    }

    /**
     * Every model change also fires "container" on the section model, including those from
     * sorting, moving, inserting and batch ends.
     */
    @Override
    protected void fireModelChanged() {
        super.fireModelChanged();
        sectionModel.firePropertyChange("container");
    }

    @Override
    protected List<Row> getList() {
        return rows;
    }

    /**
     * Row 0 never starts a group. Otherwise the row starts one when its group differs from the
     * previous row's, and Objects.equals makes two null groups count as the same.
     */
    private boolean isGroupStart(int row) {
        if (row == 0) {
            return false;
        }
        final String currentGroup = rows.get(row - 1).getGroup();
        return !Objects.equals(rows.get(row).getGroup(), currentGroup);
    }

    /**
     * Returns null when profit centers are hidden or columns have not been built yet; insertRow
     * then skips initial profit center selection.
     */
    @Nullable
    private ProfitCenterColumn findProfitCenterColumn() {
        for (PositionModelColumn column: this.columns) {
            if (column instanceof ProfitCenterColumn) {
                return (ProfitCenterColumn)column;
            }
        }
        return null;
    }

    /**
     * Fixed labels cover the six debit, credit and combined ids. Any other id is named by
     * StatisticsUtil.
     */
    @NotNull
    private static Data<?> positionModelName(long pmOID) {
        if (pmOID == 1717L) {
            return UIText.DE("Soll");
        } else if (pmOID == 1818L) {
            return UIText.DE("Haben");
        } else if (pmOID == -101L) {
        	return UIText.DE("Soll und Haben");
        } else if (pmOID == -102L) {
        	return UIText.DE("Soll und Haben (Auto-Buchung)");
        }else if (pmOID == -1717L) {
            return UIText.DE("Soll (Auto-Buchung)");
        } else if (pmOID == -1818L) {
            return UIText.DE("Haben (Auto-Buchung)");
        }
        return StatisticsUtil.getPositionModelDataName(pmOID);
    }

    /**
     * Rows come from the combined lists for -101L and -102L, and from the sub-block for every
     * other id.
     */
    private Row getRow(int row) {
        Row tRow;
        if (positionModelOID == -101L) {
            tRow = blockContainer.getCreditDebitRow(row);
        } else if (positionModelOID == -102L) {
            tRow = blockContainer.getAutoCompleteRow(row);
        } else {
            tRow = blockContainer.getSubBlock(positionModelOID).getRowAt(row);
        }
        return tRow;
    }

    /**
     * Plain sub-blocks need nothing here; only the two combined views recompute their debit/credit
     * configuration after the row order or count changes.
     */
    private void updateConfigurations() {
        if (positionModelOID == -101L) {
            blockContainer.updateDebitCreditConfigurations(null, null);
        } else if (positionModelOID == -102L) {
            blockContainer.updateDebitCreditAutoCompleteConfigurations(null, null);
        }
    }

    /**
     * With credit/debit columns shown, a negative total is shown as its magnitude, since the code
     * column carries the sign. Otherwise credit ids are negated. With the code column shown, -500
     * becomes 500. With 1818L and no code column, 300 becomes -300.
     */
    private Object signedForDisplay(final FormattedNumber fnr) {
        if (selectionContext.showCreditDebitColumn() && fnr.longValue() < 0) {
            return fnr.createClone(-fnr.longValue());
        }
        if (positionModelOID == 1818L || positionModelOID == -1818L) {
            return fnr.createClone(-fnr.longValue());
        }
        return fnr;
    }

    private Data<?> getAccountFooterData() {
        return positionModelName(positionModelOID);
    }

    /**
     * Zero shows no code. For 1818L a positive total shows the credit code and a negative one the
     * debit code; every other id uses the reverse.
     */
    private Object debitCreditCode(final FormattedNumber fnr) {
        if (positionModelOID == 1818L) {
            return (fnr.longValue() == 0) ? null :
                    ((fnr.longValue() > 0) ? UILocaleManager.getUIDebitCreditCode().getCreditCode() : UILocaleManager.getUIDebitCreditCode().getDebitCode());
        } else {
            return (fnr.longValue() == 0) ? null :
                    ((fnr.longValue() > 0) ? UILocaleManager.getUIDebitCreditCode().getDebitCode() : UILocaleManager.getUIDebitCreditCode().getCreditCode());

        }
    }

    /**
     * Reads the transaction currency that the section model holds under "transactionCurrency"; its
     * decimal digits scale every total computed here.
     */
    private TransactionCurrencyTreeDataNode getCurrency() {
        return (TransactionCurrencyTreeDataNode) sectionModel.get("transactionCurrency");
    }

    /**
     * (Re)build column wrappers and view configurations, but does not fire the model change. This should be done
     * after this method was called.
     */
    private void rebuildColumns() {
        // Both collections are rebuilt from scratch so that toggled toolbar options add or drop
        // columns. Column order is optional group, account, optional profit center, partner and
        // transaction type, then per booking month a value column (plus credit/debit column), then
        // the description.
        columns.clear();
        columnWrappers.clear();
        int columnIndex = 0;
        if (selectionContext.showGroupingColumn()) {
            columns.add(new GroupColumn());
            columnWrappers.put(columnIndex++, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.OTHERS));
            // The master column is the account column, which sits right after the group column
            // when that is shown.
            masterColumnIndex.set(1);
        } else {
            masterColumnIndex.set(0);
        }

        columnWrappers.put(columnIndex++, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.OTHERS));
        columns.add(new AccountColumn(positionModelOID, viewConfig, sectionModel, blockContainer));


        if (selectionContext.showProfitCenterColumn()) {
            columns.add(new ProfitCenterColumn(sectionModel, blockContainer));
            columnWrappers.put(columnIndex++, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.OTHERS));
        }

        if (selectionContext.showLegalEntityPartnerColumn()) {
            columns.add(new LegalEntityPartnerColumn(positionModelOID, blockContainer, selectionContext));
            columnWrappers.put(columnIndex++, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.OTHERS));
        }

        if (selectionContext.showTransactionTypeColumn()) {

            final List<Row> rows;
            if (positionModelOID == -101L) {
                rows = blockContainer.getCreditDebitRows();
            } else if (positionModelOID == -102L) {
                rows = blockContainer.getAutoCompleteRowsForLedger();
            } else {
                rows = blockContainer.getSubBlock(positionModelOID).getRows();
            }
            columns.add(new TransactionTypeColumn(this, positionModelOID, rows, blockContainer, selectionContext));
            columnWrappers.put(columnIndex++, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.OTHERS));
        }

        // valueIndex goes up once per month in the paired layout, where each month takes two
        // columns, and stays fixed in the single layout. With a group column and two months, value
        // columns get 2 and 3 at positions 2 and 4, and credit/debit columns get 3 and 4 at
        // positions 3 and 5. Without credit/debit, every value column gets 2, at positions 2, 3
        // and 4.
        int valueIndex = columns.size();
        final List<BookingMonthContainer> containers = blockContainer.getBookingMonthContainers();
        for (BookingMonthContainer bookingMonthContainer : containers) {
            if (selectionContext.showCreditDebitColumn()) {
                ValueColumn valueColumn = new ValueColumn<>(positionModelOID, blockContainer, bookingMonthContainer, selectionContext, valueIndex++, sectionModel);
                columns.add(valueColumn);
                // The wrapper stores the table index minus the column's offset; the post-increment
                // keeps columnIndex in step with the column just added.
                columnWrappers.put(columnIndex, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.VALUE, columnIndex++ - valueColumn.getColumnOffset()));

                CreditDebitColumn creditDebitColumn = new CreditDebitColumn( blockContainer, valueIndex, selectionContext);
                columns.add(creditDebitColumn);
                columnWrappers.put(columnIndex, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.CREDIT_DEBIT, columnIndex++ - creditDebitColumn.getColumnOffset()));
            } else {

                ValueColumn valueColumn = new ValueColumn<>(positionModelOID, blockContainer, bookingMonthContainer, selectionContext, valueIndex, sectionModel);
                columns.add(valueColumn);
                columnWrappers.put(columnIndex, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.VALUE, columnIndex++ - valueColumn.getColumnOffset()));
            }
        }

        columns.add(new DescriptionColumn(positionModelOID, blockContainer, selectionContext));
        // columnIndex is not advanced because the description column is always last.
        columnWrappers.put(columnIndex, new ColumnTypeWrapper(ColumnTypeWrapper.ColumnType.OTHERS));
    }

    /**
     * Turns the value footer red when debit and credit for this month differ, and black when they
     * match. On a real colour change it stores the opposite side's id (1818L for 1717L, otherwise
     * 1717L) under SumDebitCredit and fires it, so the other side's editor can refresh. The first
     * colouring of a format with no foreground fires nothing.
     */
    private void updateValueDifferenceColor(int columnIndex, ValueColumn myColumn, @NotNull LNCellFormat format) {
        final boolean showValues = selectionContext.showCumulatedValues();
        final long value = blockContainer.calculateDebitCreditDifference(positionModelOID, columnIndex - myColumn.getColumnOffset(), showValues, getCurrency().getDecimalDigits());
        final boolean foregroundIsNull = format.getForeground() == null;
        if (value != 0) {
            if (format.getForeground() != LookAndFeel.COLOR_FOREGROUND_RED) {
                format.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                if (!foregroundIsNull) {
                    sectionModel.set(SUM_DEBIT_CREDIT_PROPERTY, positionModelOID == 1717L ?
                            1818L : 1717L);
                    sectionModel.firePropertyChange(SUM_DEBIT_CREDIT_PROPERTY);
                }
            }
        } else {
            if (format.getForeground() != Color.BLACK) {
                format.setForeground(Color.BLACK);
                if (!foregroundIsNull) {
                    sectionModel.set(SUM_DEBIT_CREDIT_PROPERTY, positionModelOID == 1717L ?
                            1818L : 1717L);
                    sectionModel.firePropertyChange(SUM_DEBIT_CREDIT_PROPERTY);
                }
            }
        }
    }

    /**
     * Same colour rule as updateValueDifferenceColor, applied to the credit/debit column's total
     * format. It fires SumDebitCredit on every colour change, including the first one.
     */
    private LNCellFormat updateCreditDebitColor(int columnIndex, CreditDebitColumn myColumn) {
        LNCellFormat format;
        final boolean showValues = selectionContext.showCumulatedValues();
        final long value = blockContainer.calculateDebitCreditDifference(positionModelOID, columnIndex - myColumn.getColumnOffset(), showValues, getCurrency().getDecimalDigits());
        format = myColumn.getTotalFormat();
        if (value == 0) {
            if (format.getForeground() != Color.BLACK) {
                format.setForeground(Color.BLACK);
                sectionModel.set(SUM_DEBIT_CREDIT_PROPERTY, positionModelOID == 1717L ?
                        1818L : 1717L);
                sectionModel.firePropertyChange(SUM_DEBIT_CREDIT_PROPERTY);
            }
        } else {
            if (format.getForeground() != LookAndFeel.COLOR_FOREGROUND_RED) {
                format.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                sectionModel.set(SUM_DEBIT_CREDIT_PROPERTY, positionModelOID == 1717L ?
                        1818L : 1717L);
                sectionModel.firePropertyChange(SUM_DEBIT_CREDIT_PROPERTY);
            }
        }
        return format;
    }

    /**
     * The combined ids use the ledger credit/debit sum for their own id; every other id sums its
     * own sub-block for the given booking month index.
     */
    private FormattedNumber calculateTotalSum(final int columnIndex, final boolean showCumulatedValues, final int decimalDigits) {
        final FormattedNumber total;
        if (positionModelOID == -101L) {
            total = blockContainer.calculateTotalSumCreditDebitForLedger(-101L,
                    columnIndex, showCumulatedValues, decimalDigits, true);
        } else if (positionModelOID == -102L) {
            total = blockContainer.calculateTotalSumCreditDebitForLedger(-102L,
                    columnIndex, showCumulatedValues, decimalDigits, true);
        } else {
            total = blockContainer.calculateTotalSumForPositionModelOID(positionModelOID, columnIndex, showCumulatedValues, decimalDigits);
        }

        return total;
    }
}

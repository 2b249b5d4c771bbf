/*
 * Lays out a block form in which each PeriodFormBlock supplies rows and the view context supplies
 * the periods that become data columns, with optional absolute and relative difference columns and
 * quarter and year subtotal columns. The form keeps three lists, row label columns, data columns
 * and rows, and getColumn, getRow and the count methods read them directly. init registers one
 * listener for a fixed set of view context property names, then builds the blocks, columns and
 * rows in that order. Each later property change clears the row wrappers' caches, rebuilds columns
 * and, for one property, rows, and then fires either a structure change or a data change.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform;

import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormSelectionController;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.Row;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.BlockFormRow;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.SortFormBlocksButton;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormDiffAbsColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormDiffRelColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormParameterColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormPeriodColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormRowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRowWrapper;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormTitleRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.ColumnConfigButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.HistoryButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.PeriodFormActionController;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.PeriodFormPeriodChooserModel;
import com.calnolio.summa.client.sections.journal.formbe.periodform.useractions.ToDefaultButton;
import com.calnolio.summa.client.sections.journal.formbe.useractions.AddBlockButton;
import com.calnolio.summa.client.sections.journal.formbe.useractions.DefaultFormBEColumnWidthController;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormDigitButton;
import com.calnolio.summa.client.viewconfig.BusinessEventColumnWidths;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;

import ln.base_util.Util;

/**
 * A block form which shows the rows of its {@link PeriodFormBlock}s against one column per period,
 * optionally with difference and subtotal columns.
 */
public class PeriodForm extends AbstractBlockForm {

    /**
     * The view context of this form
     */
    private PeriodFormViewContext viewContext;

    /**
     * The form data for this form
     */
    private PeriodFormData periodFormData;

    /**
     * The row label columns of this form
     */
    private List<PeriodFormColumn> rowLabelColumns = new ArrayList<PeriodFormColumn>();

    /**
     * The period columns of this form.
     */
    private List<PeriodFormColumn> periodColumns = new ArrayList<PeriodFormColumn>();

    /**
     * The actual rows of this form.
     */
    private List<BlockFormRow> rows = new ArrayList<BlockFormRow>();

    /**
     * Special tool bar group for the period
     */
    private static final String periodToolBarGroupKey = "KEY_periodFormPeriodToolBarGroup";

    /**
     * Special tool bar group for the column config
     */
    private static final String columnConfigToolBarGroupKey = "KEY_periodFormColumnConfigToolBarGroup";

    /**
     * Special tool bar group for the form modification
     */
    private static final String modifyToolBarGroupKey = "KEY_periodFormModifyToolBarGroup";

    /**
     * The property change listener for property changes within the view context
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        // Handles only the names registered in init. Changes that alter which columns exist
        // rebuild the columns and fire a structure change; changes that only affect cell values
        // fire a data change and keep the current columns and rows.
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("profitCenterMode")) {
                // the profit center mode has changed: clear the stored profit center values and rebuild columns and rows
                clearParameterValues("profitCenter");
                // The profit center mode decides in rebuildColumns whether a profit center label
                // column exists, so this branch is the only one that also rebuilds the rows, after
                // the stored profit center values of every block row have been set to null.
                clearRowCaches();
                rebuildColumns();
                rebuildRows();
                fireFormStructureChanged();

            } else if (evt.getPropertyName().equals("timeLevel")) {
                // the time level has changed: recalculate the periods
                clearRowCaches();
                // The time level changes which periods calcPeriods returns, so only the data
                // columns are rebuilt; the rows and their wrappers are kept.
                rebuildColumns();
                fireFormStructureChanged();
            } else if (evt.getPropertyName().equals("actualTimeLevel")) {
                // the actual time level has changed: recalculate the periods
                clearRowCaches();
                rebuildColumns();
                fireFormStructureChanged();
            } else if (evt.getPropertyName().equals("period")) {
                // the period has changed: recalculate the periods
                clearRowCaches();
                rebuildColumns();
                fireFormStructureChanged();
            } else if (evt.getPropertyName().equals("columnConfig")
                    || evt.getPropertyName().equals("enabledParameters")) {
                // recalculate the columns
                clearRowCaches();
                rebuildColumns();
                fireFormStructureChanged();
            } else if (evt.getPropertyName().equals("baseValuationLevel")
                    || evt.getPropertyName().equals("profitCenter")
                    || evt.getPropertyName().equals("transactionCurrency")) {
                // refresh the values
                refreshValues();
                // The values are refreshed first, and then the caches are cleared so the wrappers
                // read the refreshed values instead of those cached before.
                clearRowCaches();
                fireFormDataChanged();

            } else if (evt.getPropertyName().equals("refresh")) {
                // Unlike the branch above, refreshValues is not called here; only the cached cell
                // values are dropped before the data change is fired.
                clearRowCaches();
                fireFormDataChanged();


            } else if (evt.getPropertyName().equals("labelWidth") || evt.getPropertyName().equals("digitConfig")) {
                // the label width or the digit config has changed: refresh the form data
                fireFormDataChanged();

            } else if (evt.getPropertyName().equals("bookingValuationLevel")) {
                // the booking valuation level has changed: refresh the form data
                fireFormDataChanged();
            }
        }
    };

    /**
     * The form selection controller
     */
    private FormSelectionController formSelectionController = () -> {
        // select the first cell in the account column
        Column accountColumn = null;
        // rebuildColumns always adds an account column before the final PeriodFormRowLabelColumn,
        // so this search stops before it reaches that last column, which is not a parameter
        // column.
        for (int i = 0; accountColumn == null && i < rowLabelColumns.size(); i++) {
            PeriodFormParameterColumn col = (PeriodFormParameterColumn) rowLabelColumns.get(i);
            if (Util.equals(col.getParameterType(), "account")) {
                accountColumn = col;
            }
        }

        // find the first row that has an editable account
        Row selectedRow = null;
        // Only PeriodFormBlockRowWrapper rows hold block data; the empty and title rows that
        // rebuildRows puts before each block are skipped. With one block the first candidate is
        // therefore row 3, after the empty, title and empty rows.
        for (int i = 0; selectedRow == null && i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row instanceof PeriodFormBlockRowWrapper
                    && row.getCell(accountColumn).getMetaData().getEditor(row.getCell(accountColumn)) != null) {
                selectedRow = row;
            }
        }

        // When no wrapper row has an editor on its account cell, the selection falls back to the
        // first row, which is the leading empty row of the first block.
        if (selectedRow == null) {
            selectedRow = getRow(0);
        }
        // getColumn(0) is the first data column, not a label column, because non-negative indices
        // address the period list.
        if (accountColumn == null) {
            accountColumn = getColumn(0);
        }
        return selectedRow.getCell(accountColumn);
    };

    /**
     * Constructs a new period form.
     *
     * @param periodFormData The data for the new period form
     */
    public PeriodForm(PeriodFormData periodFormData) {
        // The field is assigned only after the superclass constructor returns; the view context
        // and columns are built later, in doCreateFormViewContext and init.
        super(periodFormData);
        this.periodFormData = periodFormData;
    }

    @Override
    protected FormViewContext doCreateFormViewContext() {
        // The viewContext field is set here and read by init, the listener and every rebuild
        // method, so this must run before any of them. The view context and the action controller
        // are built on the same PeriodFormParameter object taken from the form data.
        viewContext = new PeriodFormViewContext(periodFormData.getPeriodFormParameter());

        PeriodFormActionController actionController = new PeriodFormActionController(viewContext,
                                                                                    this,
                                                                                    periodFormData.getPeriodFormParameter());
        // The action controller gets both the view context and this form, and is then stored in
        // the view context so the toolbar actions can reach it.
        viewContext.setActionController(actionController);

        return viewContext;
    }

    @Override
    public void init(ClarkAppFrameViewConfig viewConfig) {
        // The superclass is initialised first. Then the listeners are registered, and initBlocks
        // runs before rebuildRows because rebuildRows walks getBlockList. initSelectedBlock comes
        // last, once the rows exist.
        super.init(viewConfig);

        // register a property change listener at the view context (for period, columns, ...)
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("timeLevel", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("actualTimeLevel", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("period", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("columnConfig", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("enabledParameters", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("refresh", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("baseValuationLevel", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("profitCenter", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("profitCenterMode", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("labelWidth", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("digitConfig", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("bookingValuationLevel", propertyChangeListener);
        viewContext.getPropertyChangeFacade().addPropertyChangeListener("transactionCurrency", propertyChangeListener);

        initBlocks();

        // Columns are built before rows. The selection controller searches rowLabelColumns for the
        // account column when it looks for a cell to select.
        rebuildColumns();
        rebuildRows();
        initSelectedBlock();
    }

    /**
     * Gets the <code>PeriodFormViewContext</code> of this form.
     *
     * @return the period form view context
     */
    public PeriodFormViewContext getViewContext() {
        return viewContext;
    }

    /**
     * Gets the underlying <b>PeriodFormData</b>.
     *
     * @return the period form data
     */
    public PeriodFormData getPeriodFormData() {
        return periodFormData;
    }

    @Override
    public void updateFormButtonBarHandler(FormButtonBarHandler buttonBarHandler) {
        // period
        PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(viewContext.getPeriodModel(),
                                                                       new PeriodFormPeriodChooserModel(viewContext),
                                                                       PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TOTAL);
        // The chooser is activated before it is added to the period toolbar group; it works on the
        // view context's period model.
        periodRangeChooser.activate();

        // Groups are found by the fixed keys, so the period, column config and modify buttons each
        // go to their own group. Only the modify group is created with both flags set to true.
        ToolBarGroup periodTBGroup = buttonBarHandler.getOrCreateToolBarGroup(periodToolBarGroupKey, false, false);
        periodTBGroup.add(periodRangeChooser);
        periodTBGroup.add(Box.createHorizontalStrut(2));
        periodTBGroup.add(new ToDefaultButton(viewContext));
        // Two history buttons are added, one built with false and one with true, both on the same
        // view context.
        periodTBGroup.add(new HistoryButton(viewContext, false));
        periodTBGroup.add(new HistoryButton(viewContext, true));

        // column config
        ToolBarGroup columnConfigTBGroup =
                buttonBarHandler.getOrCreateToolBarGroup(columnConfigToolBarGroupKey, false, false);
        columnConfigTBGroup.add(new ColumnConfigButton(viewContext));
        columnConfigTBGroup.add(new FormDigitButton(viewContext));

        // block config
        ToolBarGroup modifyTbGroup =
                buttonBarHandler.getOrCreateToolBarGroup(modifyToolBarGroupKey, true, true);
        modifyTbGroup.add(new AddBlockButton(viewContext, this));
        modifyTbGroup.add(new RemoveBlockButton());
        modifyTbGroup.add(new SortFormBlocksButton(viewContext, this));

        // block specific buttons
        PeriodFormBlock block = (PeriodFormBlock) getSelectedBlock();
        if (block != null) {
            block.updateFormButtonBarHandler(buttonBarHandler);
        }
    }

    @Override
    public int getColumnCount() {
        // Counts only the data columns, which are period, difference and subtotal columns; label
        // columns are counted by getRowLabelColumnCount.
        return periodColumns.size();
    }

    @Override
    public int getRowLabelColumnCount() {
        return rowLabelColumns.size();
    }

    @Override
    public Column getColumn(int index) {
        // Negative indices count back from the end of the label columns. With the three default
        // label columns (account, legal entity partner, label), -3 maps to 0, the account column,
        // and -1 maps to 2, the label column. These match the indices rebuildColumns assigns.
        if (index < 0) {
            // negative indices address the row label columns, counted from their end
            index = index + rowLabelColumns.size();
            return rowLabelColumns.get(index);
        } else {
            // Indices from 0 upwards address the data columns in the order addDataColumn added
            // them, which is also the index each column carries.
            return periodColumns.get(index);
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Row getRow(int index) {
        return rows.get(index);
    }

    @Override
    public void blockStructureChanged() {
        // The rows are rebuilt before the superclass handles the change, so the row list is
        // already current when the superclass runs.
        rebuildRows();
        super.blockStructureChanged();
    }

    @Override
    public FormSelectionController getFormSelectionController() {
        return formSelectionController;
    }

    @Override
    protected void fireFormStructureChanged() {
        // clear the row caches on columns changed
        clearRowCaches();

        // Clearing the caches before firing ensures that listeners which read cells during the
        // event see fresh values and not values cached for the old structure.
        super.fireFormStructureChanged();
    }

    @Override
    protected void fireFormDataChanged() {
        // clear the row caches on data changed
        clearRowCaches();

        // The caches are cleared here as well, so every data change path drops the cached values
        // even when the caller has not already done so.
        super.fireFormDataChanged();
    }

    /**
     * Creates and adds the columns to this form.
     */
    private void rebuildColumns() {
        // Both column lists are recreated on every rebuild, and each new column is registered
        // again with the column width controller.
        rowLabelColumns.clear();

        // add profit center, account and legal entity parameters as row label columns
        FinancialAreaTreeDataNode financialArea = viewContext.getFinancialArea();
        // The profit center column is added only when profit centers are enabled and the mode
        // stored in the form parameter equals 1; any other mode value leaves it out.
        if (viewContext.isProfitCenterEnabled()
                && periodFormData.getPeriodFormParameter().getProfitCenterMode() == 1) {
            PeriodFormParameterColumn profitCenterColumn = new PeriodFormParameterColumn("profitCenter",
                                                                                         viewContext.isShowParameterAllways("profitCenter"),
                                                                                         financialArea);
            addParameterColumn(profitCenterColumn);
        }
        PeriodFormParameterColumn accountColumn = new PeriodFormParameterColumn("account",
                                                                                viewContext.isShowParameterAllways("account"),
                                                                                financialArea);
        addParameterColumn(accountColumn);
        PeriodFormParameterColumn legalEntityColumn = new PeriodFormParameterColumn("legalEntityPartner",
                                                                                    viewContext.isShowParameterAllways("legalEntityPartner"),
                                                                                    financialArea);
        addParameterColumn(legalEntityColumn);

        // add the label column at last
        rowLabelColumns.add(new PeriodFormRowLabelColumn(viewContext));

        // set the indices
        for (int i = 0; i < rowLabelColumns.size(); i++) {
            // Label column indices are negative and end at -1. With four label columns they are
            // -4, -3, -2 and -1, so the row label column added last always gets -1.
            rowLabelColumns.get(i).setIndex(i - rowLabelColumns.size());
        }

        // calculate the periods
        periodColumns.clear();
        // The data column list is rebuilt from scratch from the periods the view context
        // calculates. Row label columns are already in place at this point.
        Period[] periods = viewContext.calcPeriods();

        // the previous column is needed to calculate the difference columns
        PeriodFormPeriodColumn prevColumn = null;

        // Difference columns are placed between consecutive period columns, so the previous period
        // column must be tracked even when no subtotals are shown.
        boolean calcDifferences = viewContext.isShowAbsoluteDifferenceColumns()
                || viewContext.isShowRelativeDifferenceColumns();

        // Each period adds its difference columns first, then its own column, then any subtotals.
        // With January to March, absolute differences and quarter subtotals the order is Jan,
        // diff(Jan,Feb), Feb, diff(Feb,Mar), Mar, Q1. prevColumn never refers to a subtotal, so
        // the next difference compares March with April.
        for (Period period : periods) {
            // add the column for the period
            PeriodFormPeriodColumn periodColumn = new PeriodFormPeriodColumn(period, viewContext, false);

            // add the difference columns if necessary
            if (calcDifferences && prevColumn != null) {
                if (viewContext.isShowAbsoluteDifferenceColumns()) {
                    addDataColumn(new PeriodFormDiffAbsColumn(prevColumn, periodColumn));
                }
                if (viewContext.isShowRelativeDifferenceColumns()) {
                    addDataColumn(new PeriodFormDiffRelColumn(prevColumn, periodColumn));
                }
            }

            // finally add the period column
            addDataColumn(periodColumn);


            //add subtotal column for quarters
            if (viewContext.isShowQuarterSubTotalColumns()) {
                // This cast treats each period as a Month whenever quarter subtotals are shown.
                // Months 3, 6, 9 and 12 give month % 3 == 0, so a quarter subtotal follows March,
                // June, September and December. The subtotal column is built with true to mark it
                // as a subtotal.
                int month = ((Month) period).getMonthOfYear();
                if ((month % 3 == 0)) {
                    // The quarter is taken from the period's getLastQuarter, passing the deviant
                    // year of the period's periodicity.
                    Period q = period.getLastQuarter(period.getPeriodicity().getDeviantYear());
                    PeriodFormPeriodColumn quarterColumn = new PeriodFormPeriodColumn(q, viewContext, true);
                    addDataColumn(quarterColumn);
                }

            }

            //add subtotal column for year
            if (viewContext.isShowYearSubTotalColumns()) {
                // The test uses the period's last month, so it holds for any period that ends in
                // December. When both subtotal kinds are shown, December is followed by its
                // quarter column and then its year column.
                if (period.getLastMonth().getMonthOfYear() == 12) {
                    Period y = period.getLastYear(period.getPeriodicity().getDeviantYear());
                    PeriodFormPeriodColumn yearColumn = new PeriodFormPeriodColumn(y, viewContext, true);
                    addDataColumn(yearColumn);
                }
            }


            // now set the previous column
            prevColumn = periodColumn;
        }
    }

    /**
     * Adds a row label column for a specific parameter
     *
     * @param column The column
     */
    private void addParameterColumn(PeriodFormParameterColumn column) {
        // The column is appended to the label columns first; its width type is chosen from the
        // parameter type, and any type not matched here falls back to the value column width.
        rowLabelColumns.add(column);

        String type = column.getParameterType();
        BusinessEventColumnWidths.ColumnType columnType = null;
        if (Util.equals(type, "account")) {
            columnType = BusinessEventColumnWidths.ACCOUNT_COLUMN_WIDTH;
        } else if (Util.equals(type, "profitCenter")) {
            columnType = BusinessEventColumnWidths.PROFIT_CENTER_COLUMN_WIDTH;
        } else if (Util.equals(type, "transactionType")) {
            columnType = BusinessEventColumnWidths.TRANSACTION_TYPE_COLUMN_WIDTH;
        } else if (Util.equals(type, "legalEntityPartner")) {
            columnType = BusinessEventColumnWidths.LEGAL_ENTITY_COLUMN_WIDTH;
        } else {
            columnType = BusinessEventColumnWidths.VALUE_COLUMN_WIDTH;
        }
        // Every added parameter column is registered with the width controller under the chosen
        // type.
        getColumnWidthController().registerColumnType(column, columnType);
    }

    /**
     * Recalculates the forms rows.
     */
    private void rebuildRows() {
        // The rows are rebuilt from scratch, and each row receives its own position, rows.size(),
        // at insertion. With two blocks of 2 and 1 rows, block A uses indices 0 to 4, block B's
        // header rows are 5 to 7 and its row is 8, giving 9 rows.
        rows.clear();

        // per block: an empty row, a title row and an empty row, followed by the block's rows
        for (FormBlock block : getBlockList()) {
            PeriodFormBlock periodFormBlock = (PeriodFormBlock) block;

            // Every block, even one without rows, contributes an empty row, a title row and
            // another empty row, so the row count is always three per block plus the block rows.
            rows.add(BlockFormRow.getEmptyRow(periodFormBlock, rows.size()));
            rows.add(new PeriodFormTitleRow(periodFormBlock, rows.size(), viewContext));
            rows.add(BlockFormRow.getEmptyRow(periodFormBlock, rows.size()));

            for (int rowNr = 0; rowNr < periodFormBlock.getRowCount(); rowNr++) {
                PeriodFormBlockRow periodFormBlockRow = periodFormBlock.getRow(rowNr);
                PeriodFormParameter formParams = periodFormData.getPeriodFormParameter();

                // Each block row is wrapped together with its block, the shared form parameter,
                // its form row index and the view context; the wrapper is what holds the cache
                // that clearRowCaches empties.
                rows.add(new PeriodFormBlockRowWrapper(periodFormBlock,
                                                       formParams,
                                                       rows.size(),
                                                       periodFormBlockRow,
                                                       viewContext));
            }
        }
    }

    /**
     * Clears the values for a specific parameter.
     *
     * @param param The parameter
     */
    private void clearParameterValues(String param) {
        // Sets the named parameter to null, with a null second value, on every row of every block.
        // This changes the block rows themselves, not the wrappers, so wrappers built afterwards
        // see the cleared values.
        for (FormBlock block : getBlockList()) {
            PeriodFormBlock periodFormBlock = (PeriodFormBlock) block;
            for (int i = 0; i < periodFormBlock.getRowCount(); i++) {
                PeriodFormBlockRow row = periodFormBlock.getRow(i);
                row.setParameter(param, null, null);
            }
        }
    }

    /**
     * Adds the specified column to the data columns and sets the index of the column.
     *
     * @param column The column to add
     */
    private void addDataColumn(PeriodFormColumn column) {
        // The index is the list size before adding, so data columns are numbered 0, 1, 2 in
        // insertion order, matching getColumn. Subtotal columns are PeriodFormPeriodColumn
        // instances and therefore get the value column width.
        column.setIndex(periodColumns.size());
        DefaultFormBEColumnWidthController controller = getColumnWidthController();
        if (column instanceof PeriodFormPeriodColumn) {
            controller.registerColumnType(column, BusinessEventColumnWidths.VALUE_COLUMN_WIDTH);
        } else if (column instanceof PeriodFormDiffAbsColumn) {
            controller.registerColumnType(column, BusinessEventColumnWidths.DIFF_ABS_COLUMN_WIDTH);
        } else if (column instanceof PeriodFormDiffRelColumn) {
            controller.registerColumnType(column, BusinessEventColumnWidths.DIFF_REL_COLUMN_WIDTH);
        }
        periodColumns.add(column);
    }

    /**
     * Clears all row caches
     */
    private void clearRowCaches() {
        // Only wrapper rows carry caches; the empty and title rows are skipped. Rows removed by
        // rebuildRows are no longer in the list and are not reached.
        for (BlockFormRow row : rows) {
            if (row instanceof PeriodFormBlockRowWrapper) {
                ((PeriodFormBlockRowWrapper) row).clearCache();
            }
        }
    }
}

/*
 * Feeds the financial chart from the multidim tree table, reading columns through the column
 * support, cell data through the data item support and selection through the selection model.
 * activate registers the selection and column listeners and deactivate removes them, so the two
 * calls must be paired. While the listeners are registered, table changes reach the chart only
 * when the view config says the chart is visible. Column 0 holds the row object itself and is
 * never charted. Editing is not supported: the edit methods either return false or throw
 * UnsupportedOperationException.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.ColumnLabelRow;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionListener;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelectionModel;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimDataItemSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.widgets.financialchart.AbstractFinancialChartModelDataSouce;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class MultiDimFinancialChartModelDataSource extends AbstractFinancialChartModelDataSouce {

    private LNTreeTableSelectionModel selectionModel;
    private MultiDimDataItemSupport dataItemSupport;
    private FinancialMultiDimColumnSupport columnSupport;
    private FinancialViewConfigContext viewContext;
    /**
     * Vetoes nothing in selectionWillChange; only completed selection changes are forwarded.
     */
    private LNTreeTableSelectionListener selectionListener = new LNTreeTableSelectionListener() {

        public void selectionWillChange(final LNTreeTableSelectionEvent evt) throws SelectionVetoException {

        }

        @Override
        public void selectionChanged(final LNTreeTableSelectionEvent evt) {
            // Visibility is checked when the event arrives, so selection changes made while the
            // chart is hidden send no event.
            if (viewContext.getFinancialChartViewConfig().isChartVisible()) {
                fireSelectionChanged();
            }
        }
    };

    /**
     * Structure, data and cell changes all map to a full model change, while width changes send
     * nothing.
     */
    private MultiDimColumnSupport.Listener columnListener = new MultiDimColumnSupport.Listener() {

        @Override
        public void structureChanged() {
            if (viewContext.getFinancialChartViewConfig().isChartVisible()) {
                fireModelChanged();
            }
        }

        @Override
        public void dataChanged() {
            if (viewContext.getFinancialChartViewConfig().isChartVisible()) {
                fireModelChanged();
            }
        }

        @Override
        public void columnWidthChanged() {

        }

        @Override
        public void cellDataChanged() {
            if (viewContext.getFinancialChartViewConfig().isChartVisible()) {
                fireModelChanged();
            }
        }
    };

    public MultiDimFinancialChartModelDataSource(final LNTreeTableSelectionModel selectionModel, final FinancialMultiDimColumnSupport columnSupport, final MultiDimDataItemSupport dataItemSupport) {
        this.selectionModel = selectionModel;
        this.columnSupport = columnSupport;
        this.dataItemSupport = dataItemSupport;
        // The view context is taken once from the column support; both listeners and the chartable
        // checks read it through this field.
        viewContext = columnSupport.getColumnContext();
    }

    @Override
    protected void activate() {
        selectionModel.addSelectionListener(selectionListener);
        columnSupport.addListener(columnListener);
    }

    @Override
    protected void deactivate() {
        selectionModel.removeSelectionListener(selectionListener);
        columnSupport.removeListener(columnListener);
    }

    @Override
    public boolean isShowLegend() {
        return true;
    }

    @Override
    public boolean isColumnVisible(final int colIndex) {
        // Do not show the first column, columns out of range and columns that
        // are not 'chartable'
        if (colIndex == 0 || colIndex >= columnSupport.getColumnCount()) {
            return false;
        }
        // Example: with 5 columns, only indexes 1 to 4 reach this lookup. A column without
        // chartable support is hidden; otherwise its own chartable rule decides.
        final ChartableSupport chartableSupport = columnSupport.getChartableSupport(colIndex);
        return chartableSupport != null && chartableSupport.isChartable(viewContext);
    }

    @Override
    public boolean isRowVisible(final Object rowData) {
        // Column label rows are left out; every other row object is charted.
        return !(rowData instanceof ColumnLabelRow);
    }

    @Override
    public boolean isHighlighted(final Object rowData, final int colIndex) {
        return false;
    }

    @Override
    public void setNewFocus(final Object rowData, final int colIndex) {
        throw new UnsupportedOperationException();

    }

    @Override
    public LNCellBackground getBackground(final int colIndex) {
        final LNCellFormat f = columnSupport.getColumnFormat(colIndex);
        // Falls back to white when the column has no format or its format has no background.
        return f == null || f.getBackground() == null ? LNCellBackground.UNIQUE_WHITE : f.getBackground();
    }

    @Override
    public boolean drawVerticalLineAfter(final int colIndex) {
        final ChartableSupport chartableSupport = columnSupport.getChartableSupport(colIndex);
        return chartableSupport != null && chartableSupport.drawVerticalLineAfterColumn(viewContext);
    }

    @Override
    public UserActionList getUserActionList(final Object rowData, final int colIndex) {
        return null;
    }

    @Override
    public int getLastColumn() {
        // Columns run from 0 to count minus 1; with no columns this yields -1.
        return columnSupport.getColumnCount() - 1;
    }

    @Override
    public int getFirstColumn() {
        return 0;
    }

    @Override
    public Object getDataItem(final Object rowData, final int colIndex) {
        // Column 0 returns the row object itself, matching getRowLabel. Other columns cast the row
        // to MultiDimNode, so rows passed here must be multidim nodes.
        return colIndex == 0 ? rowData : dataItemSupport.getDataItem((MultiDimNode)rowData, colIndex);
    }

    @Override
    public void setValueAt(final Object rowData, final int columnIndex, final double value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isCellEditable(final Object rowData, final int colIndex) {
        return false;
    }

    @Override
    public LNTreeTableSelection getSelection() {
        return selectionModel.getSelection();
    }

    @Override
    @NotNull
    public UIText getUnitUIText(final Object[] rowSelection) {
        // A null selection gives NIL rather than a unit.
        if (rowSelection == null) {
            return UIText.NIL;
        }
        // Example: rows with unit types 11 and 11 give the view context's unit text, and rows with
        // 12 and 12 give in %. Rows with 11 and 12 give -1, which leads to NIL.
        final byte unitType = commonUnitType(rowSelection);
        switch (unitType) {
            case 11:
                return viewContext.getUnitUIText();
            case 12:
                return UIText.DE("in %");
            default:
                return UIText.NIL;
        }

    }

    @Override
    public Object getPieChartTitle() {
        Object title = null;
        // The pie chart is titled with the string form of the focused cell's node, or null when no
        // cell is focused.
        LNTreeTableCell focusedCell = selectionModel.getSelection().getFocusedCell();
        if (focusedCell != null) {
            title = focusedCell.getNode().toString();
        }
        return title;
    }

    /**
     * Checks the account type of the given <code>rowSelection</code> and
     * determines if all account types have the same unit type. If true, that
     * particular unit type is returned; otherwise -1.
     */
    private byte commonUnitType(final Object[] rowSelection) {
        // -1 stands for no common unit type
        byte result = -1;
        // Rows without an account type are ignored. The first typed row sets the result, and any
        // later typed row with a different unit type ends the scan with -1. If no row has a type,
        // the initial -1 is returned.
        for (int i = 0; i < rowSelection.length; i++) {
            final Object row = rowSelection[i];
            final AccountType type = getAccountType(row);
            if (type != null) {
                if (result != -1) {
                    if (result != type.getUnitType()) {
                        return -1;
                    }
                } else {
                    result = type.getUnitType();
                }
            }
        }
        return result;
    }

    /**
     * Returns the {@link AccountType} of the value holder dimension node of the
     * given dataItem.
     * 
     * @return {@link AccountType}, which may be null
     */
    private AccountType getAccountType(final Object dataItem) {
        // Null rows count as having no account type; non-null rows are cast to MultiDimNode, so a
        // row of another type fails the cast.
        if (dataItem == null) {
            return null;
        }
        final MultiDimNode dataNode = (MultiDimNode)dataItem;
        // An account type is found only when the row has a value-holder dimension node whose
        // identifiable view is a TypeOwnerTreeDataNode.
        final IdentifiableViewDimNode holder = (IdentifiableViewDimNode)dataNode.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
        if (holder == null) {
            return null;
        }
        final IdentifiableView view = holder.getIdentifiableView();
        if (!(view instanceof TypeOwnerTreeDataNode)) {
            return null;
        }
        return ((TypeOwnerTreeDataNode)view).getType();
    }

    @Override
    public int getCompareColumnCount() {
        // The number of compare columns equals the number of value column configs in the view
        // context.
        return viewContext.getValueFinancialViewColumnConfigCount();
    }

    @Override
    public boolean isFirstValueColumn(final int colIndex) {
        final ChartableSupport chartableSupport = columnSupport.getChartableSupport(colIndex);
        // A column counts as the first value column when its chartable support refers to the same
        // value context as the view's first value column context.
        return Util.equals(viewContext.getFirstValueFinancialViewColumnContext(), chartableSupport.getValueFinancialViewColumnConfigContext());
    }

    @Override
    public Object getColumnLabel(final int colIndex) {
        return columnSupport.getChartColumnLabel(colIndex);
    }

    @Override
    public Object getRowLabel(final Object rowData) {
        return rowData;
    }

    @Override
    public Object getMasterCompareColumnLabel(final int rowIndex) {
        // Uses the given index to look up chartable support, and labels it with the value
        // context's headline without a period. This is the same text a MasterCompareColumn shows
        // when it has several config contexts and no single period dimension.
        return columnSupport.getChartableSupport(rowIndex).getValueFinancialViewColumnConfigContext().getHeadline(null);
    }
}

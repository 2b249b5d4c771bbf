/*
 * Presents a FormBETableModel and its LNTable selection to a financial chart, so the chart shows
 * only the rows and columns the table model marks for charting. Row keys are Integer table row
 * indexes, and negative column indexes address the row-label columns, down to minus the label
 * column count. Selection runs both ways: the chart reads the table selection in tree-table form,
 * and a click on a chart point rewrites the table selection and focuses the table again. Between
 * activate and deactivate, one inner listener turns table model, selection and focus events into
 * the chart's change notifications. setFormViewContext must be called before the unit text or
 * backgrounds are asked for, because both read the view context.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableModelEvent;
import com.calnolio.lisa.widgets.table.LNTableModelListener;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.LNTableSelectionModel;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.treetable.ColumnRange;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.TreePathRange;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.widgets.financialchart.AbstractFinancialChartModelDataSouce;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Model for a single financial chart, which displays a single
 * {@link FormBETableModel}
 */
class FormBETableChartModel extends AbstractFinancialChartModelDataSouce {    
    /** The underlying table model. */
    private FormBETableModel tableModel;
    
    /** The table. */
    private LNTable table;
    
    /** The table's selection model. */
    private LNTableSelectionModel selectionModel;
    
    /** Listener to table changes. */
    private TableListener listener = new TableListener();

    /**
     * The associated form view context.
     */
    private FormViewContext viewContext;
    
    /**
     * The view context is not set here. The table and the selection model must belong to the same
     * table, since highlighting checks the table's focus against this selection model's focused
     * cell.
     */
    FormBETableChartModel(LNTable table, FormBETableModel tableModel,
            LNTableSelectionModel selectionModel) {
        this.tableModel = tableModel;
        this.selectionModel = selectionModel;
        this.table = table;
    }
    
    @NotNull
    @Override
    public UIText getUnitUIText(Object[] unknownParams) {
        final TransactionCurrencyTreeDataNode currency = viewContext.getTransactionCurrency();
        // Without a transaction currency, Name.NIL stands in for the name, so the unit text
        // carries only the digit type part.
        NameData currencyName = currency != null ? currency.getNameData() : (NameData) Name.NIL;
        // The two parts are joined with no separator: the digit type text comes first, followed
        // directly by the currency name.
        return UIText.textGlobal("%1%2")
            .param("%1", (Data) viewContext.getDigitTypeUIText())
            .param("%2", currencyName)
            .build();
    }
    
    public void setFormViewContext(FormViewContext viewContext) {
        this.viewContext = viewContext;
    }

    @Override
    public Object getPieChartTitle() {
        return "";
    }

    @Override
    public int getCompareColumnCount() {
        return 1;
    }

    @Override
    public boolean isRowVisible(Object rowKey) {
        // Any key that is not an Integer row index is never charted.
        if (rowKey instanceof Integer) {
            return tableModel.isChartRowAt(((Integer) rowKey).intValue());
        } else {
            return false;
        }
    }
    
    @Override
    public boolean isColumnVisible(int col) {
        // Negative indexes are the row-label columns (see getFirstColumn), and they are never
        // charted as values.
        if (col < 0) {
            return false;
        }
        return tableModel.isChartColumnAt(col);
    }

    @Override
    public boolean isHighlighted(Object rowKey, int col) {
        LNTableSelection selection = selectionModel.getSelection();
        LNTableCell focusedCell = selection.getFocusedCell();
        // A point is highlighted only while the table itself holds focus. This is why setNewFocus
        // requests focus after it changes the selection.
        if (table.hasFocus() && focusedCell != null) {
            return ((Integer) rowKey).intValue() == focusedCell.getRow() && col == focusedCell.getColumn();
        } else {
            return false;
        }
    }
    
    @Override
    public void setNewFocus(Object rowKey, int col) {
        LNTableSelectionModel selm = selectionModel;
        LNTableSelection selection = selm.getSelection();
        LNTableSelection newSelection;
        LNTableCell focusedCell = new LNTableCell((Integer) rowKey, col);
        // A single-cell selection is simply replaced by a new one on the clicked cell.
        if (selection.isSingleCellSelected()) {
            newSelection = new LNTableSelection(focusedCell);
        } else {
            LNTableCellRange[] ranges;
            // In a multi-range selection, a click inside an existing range keeps all ranges and
            // moves only the focus.
            if (selection.contains(focusedCell)) {
                // Only update focused cell:
                newSelection = selection.createClone(focusedCell);
            } else {
                // Add new range to selection:
                ranges = new LNTableCellRange[selection.getRangeCount() + 1];
                // The existing ranges are copied and a one-cell range is appended. With two
                // ranges, the array gets three slots and slot 2 holds the clicked cell. That cell
                // also becomes the focused cell and both virtual keyboard cells.
                for (int i = 0; i < selection.getRangeCount(); i++) {
                    ranges[i] = selection.getRangeAt(i);
                }
                ranges[selection.getRangeCount()] = new LNTableCellRange(focusedCell);
                
                // Create completely new selection on current cell:
                newSelection = new LNTableSelection(ranges, focusedCell, focusedCell, focusedCell); 
            }
        }
        selm.setSelection(newSelection, true, false);
        // Focus returns to the table so that isHighlighted reports the clicked point and keyboard
        // input continues in the table.
        this.table.requestFocus();
    }

    @Override
    public int getLastColumn() {
        // With 5 table columns, the last chart column is 4.
        return tableModel.getColumnCount() - 1;
    }
    
    @Override
    public int getFirstColumn() {
        // With 2 row-label columns, the chart starts at column -2, so the label columns sit at -2
        // and -1.
        return -tableModel.getRowLabelColumnCount();
    }

    @Override
    public Object getDataItem(Object rowKey, int col) {
        Integer row = (Integer) rowKey;
        return tableModel.getDataItem(row, col);
    }

    @Override
    public void setValueAt(Object node, int col, double value) {
        Integer row = (Integer) node;
        // The chart's raw double goes back into the table model as a FormattedNumber, which fires
        // a model change through the listener while the chart is active.
        tableModel.setDataItem(row, col, new FormattedNumber(value, 2, false));
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isCellEditable(Object rowKey, int col) {
        Integer row = (Integer) rowKey;
        return tableModel.isEditorCell(row, col);
    }

    @Override
    public LNTreeTableSelection getSelection() {
        LNTableSelection source = selectionModel.getSelection();
        // No focused cell counts as no selection at all, even if ranges exist.
        if (source.getFocusedCell() == null) {
            // No selection at all:
            return LNTreeTableSelection.EMPTY;
        } else {
            List<TreePathRange> ranges = new ArrayList<TreePathRange>();
            for (int i = 0; i < source.getRangeCount(); i++) {
                LNTableCellRange range = source.getRangeAt(i);
                // Each cell range is split into one TreePathRange per row. For example, rows 3..5
                // over columns 1..4 give three entries, each a single-row path covering columns
                // 1..4.
                for (int row = range.getFirstPosition().getRow(); row <= range.getLastPosition().getRow(); row++) {
                    TreePath path = new TreePath(row);
                    ColumnRange cr = new ColumnRange(range.getFirstPosition().getColumn(), range.getLastPosition().getColumn());
                    ranges.add(new TreePathRange(path, cr));
                }
            }
            LNTreeTableCell focusedCell = toTreeTableCell(source.getFocusedCell());
            LNTreeTableCell vKeyboardTraverseCell = toTreeTableCell(source.getVirtualKeyboardTraverseCell());
            LNTreeTableCell vKeyboardSelectCell = toTreeTableCell(source.getVirtualKeyboardSelectCell());
            return new LNTreeTableSelection(ranges.toArray(new TreePathRange[ranges.size()]), focusedCell, vKeyboardTraverseCell, vKeyboardSelectCell);
        }
    }

    @Override
    public boolean isFirstValueColumn(int col) {
        return false;
    }

    @Override
    public Object getColumnLabel(int col) {
        // Column labels come from row -1 of the table model, just as row labels come from column
        // -1.
        return tableModel.getColumnLabel(-1, col);
    }

    @Override
    public Object getRowLabel(Object rowDesc) {
        Integer row = (Integer) rowDesc;
        return tableModel.getDataItem(row, -1);
    }

    @Override
    public Object getMasterCompareColumnLabel(int i) {
        // no master
        return null;
    }

    @Override
    public boolean isShowLegend() {
        return true;
    }
    
    @Override
    public Color getHighlightColor() {
        return LookAndFeel.COLOR_BACKGROUND_YELLOW;
    }

    @Override
    public LNCellBackground getBackground(int column) {
        // The chart's column backgrounds follow the table row that holds the focused cell. Without
        // a focused cell, no background is given.
        LNTableSelection selection = selectionModel.getSelection();
        LNTableCell focusedCell = selection.getFocusedCell();
        if (focusedCell == null) {
            return null;
        }
        int rowNum = focusedCell.getRow();
        // In edit mode, editable cells are shown white whatever their format says.
        if (viewContext.isEditMode() && tableModel.isEditorCell(rowNum, column)) {
            return LNCellBackground.UNIQUE_WHITE;
        }
        // The right-border flag is true only for the last column, for example column 4 of 5, so
        // the table's border formatting is matched.
        boolean isRightBorder = (column + 1 == tableModel.getColumnCount());
        LNCellBackground background = tableModel.getCellFormat(rowNum, column, isRightBorder).getBackground();
        return (background == null) ? LNCellBackground.UNIQUE_WHITE : background;
    }
    
    @Override
    public boolean drawVerticalLineAfter(int column) {
        LNTableSelection selection = selectionModel.getSelection();
        LNTableCell focusedCell = selection.getFocusedCell();
        if (focusedCell == null) {
            return false;
        }
        int rowNum = focusedCell.getRow();
        boolean isRightBorder = (column + 1 == tableModel.getColumnCount());
        // A separator line is drawn only where the focused row's cell format has a thick black
        // border style at index 3.
        LNCellBorderStyle borderStyle = tableModel.getCellFormat(rowNum, column, isRightBorder).getBorderStyle(3);
        return borderStyle.equals(LNCellBorderStyle.BLACK_THICK);
    }
    
    @Override
    public UserActionList getUserActionList(Object rowKey, int col) {
        Integer row = (Integer) rowKey;
        return tableModel.createUserActions(row.intValue(), col);
    }

    @Override
    protected void activate() {
        // One listener instance is added to all three sources, and deactivate must remove it from
        // the same three. Otherwise an inactive chart would keep receiving events.
        tableModel.addTableModelListener(listener);
        selectionModel.addSelectionListener(listener);
        table.addFocusListener(listener);
    }

    @Override
    protected void deactivate() {
        tableModel.removeTableModelListener(listener);
        selectionModel.removeSelectionListener(listener);
        table.removeFocusListener(listener);
    }

    private LNTreeTableCell toTreeTableCell(LNTableCell tableCell) {
        TreePath path = new TreePath(tableCell.getRow());
        return new LNTreeTableCell(path, tableCell.getColumn());
    }

    /**
     * Forwards table events to the chart's fire methods. Selection vetoes are never raised.
     */
    private class TableListener implements LNTableSelectionListener, LNTableModelListener, FocusListener {
        
        @Override
        public void selectionWillChange(LNTableSelectionEvent event) throws SelectionVetoException {
            // ignore
        }
    
        @Override
        public void selectionChanged(LNTableSelectionEvent event) {
            fireSelectionChanged();
        }
        
        @Override
        public void modelChanged(LNTableModelEvent event) {
            fireModelChanged();
        }
        
        @Override
        public void focusGained(FocusEvent e) {
            fireFocusChanged();
        }
        
        @Override
        public void focusLost(FocusEvent e) {
            // Focus loss is ignored while a cell editor is active, so starting an edit does not
            // drop the chart highlight.
            if (!table.isEditing()) {
                fireFocusChanged();
            }
        }
    }
}

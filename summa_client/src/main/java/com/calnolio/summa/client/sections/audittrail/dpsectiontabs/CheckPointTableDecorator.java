/*
 * Adds checkpoint styling to an audit-trail table by wrapping a format model and a table model and
 * passing almost every call straight through to one of them. A row counts as a checkpoint when its
 * cell in the comment column holds an AuditTrailCheckPointContainer. Checkpoint rows are green
 * with a blue border, the row just above a checkpoint is white with a blue border, and every other
 * row is plain white. A cell holding a checkpoint with a non-empty comment gets a red corner and
 * shows that comment instead of a tooltip. The comment column is 0 until setCommentColumn is
 * called, so it should be set before rows are formatted.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.DataItem;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableEditingCellHandler;
import com.calnolio.lisa.widgets.table.LNTableFormatModel;
import com.calnolio.lisa.widgets.table.LNTableModel;
import com.calnolio.lisa.widgets.table.LNTableModelListener;
import com.calnolio.lisa.widgets.table.RowHeightContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointContainer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Decorates the table model with a table format model.
 */
final class CheckPointTableDecorator implements LNTableFormatModel, LNTableModel {

    /**
     * These three formats are shared by every instance and returned as they are for each row, so
     * changing one changes every row that uses it.
     */
    private static final LNCellFormat greenFormat;
    private static final LNCellFormat whiteFormat;
    private static final LNCellFormat cornerFormat;

    static {
        greenFormat = new LNCellFormat();
        greenFormat.setBackground(LNCellBackground.UNIQUE_GREEN);
        greenFormat.setBorderStyle(1, LNCellBorderStyle.BORDER_BLUE);

        whiteFormat = new LNCellFormat();
        whiteFormat.setBackground(LNCellBackground.UNIQUE_WHITE);

        // Cloned from the white format after its background is set, so the corner format keeps the
        // white background and only adds the blue border at index 1.
        cornerFormat = whiteFormat.cloneFormat();
        cornerFormat.setBorderStyle(1, LNCellBorderStyle.BORDER_BLUE);
    }

    private final LNTableFormatModel formatModel;
    private final LNTableModel tableModel;

    /**
     * Starts at 0 and is read only by isCheckPoint, so row colouring follows column 0 until a
     * caller sets another index.
     */
    private int commentColumn;

    public CheckPointTableDecorator(LNTableFormatModel formatModel, LNTableModel model) {
        this.formatModel = formatModel;
        this.tableModel = model;
    }

    public void setCommentColumn(int i) {
        commentColumn = i;
    }

    @Override
    public LNCellFormat getCellFormat(int row, int col, boolean headerRow) {
        // The delegate's format is cloned, or a new one created when it returns null, so adding
        // the red corner below never changes the delegate's own format object.
        LNCellFormat cellFormat = formatModel.getCellFormat(row, col, headerRow);

        final LNCellFormat format;
        if (cellFormat != null) {
            format = cellFormat.cloneFormat();
        } else {
            format = new LNCellFormat();
        }
        // Negative rows are skipped before the data item is fetched. A checkpoint whose comment is
        // empty keeps the plain cell format.
        if (row >= 0
                && getDataItem(row, col) instanceof AuditTrailCheckPointContainer
                && ((AuditTrailCheckPointContainer) getDataItem(row, col)).getComment().length() > 0) {
            format.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
        }

        return format;
    }

    @Override
    public LNCellFormat getRowCellFormat(int row) {
        if (isCheckPoint(row)) {
            return greenFormat;
        }

        // The bounds check gives the last row no next row. For example, with 5 rows, row 4 gives
        // false and gets the white format unless it is itself a checkpoint.
        boolean nextIsCP = row < getRowCount() - 1 && isCheckPoint(row + 1);

        if (nextIsCP) {
            return cornerFormat;
        }

        return whiteFormat;
    }

    @Override
    public String getCellComment(int row, int column, boolean withLabels)  {
        // Checkpoint cells take their comment from the container itself, and all other cells ask
        // the wrapped table model.
        if (row >= 0
                && getDataItem(row, column) instanceof AuditTrailCheckPointContainer) {
            return ((AuditTrailCheckPointContainer) getDataItem(row, column)).getComment();
        }
        return tableModel.getCellComment(row, column, withLabels);
    }

    @Override
    @NotNull
    public Data getToolTip(int row, int column, boolean onLabelView) {
        // Returns Text.NIL for checkpoint cells, and every other cell keeps the wrapped model's
        // tooltip.
        if (row >= 0
                && getDataItem(row, column) instanceof AuditTrailCheckPointContainer) {
            return Text.NIL;
        }
        return tableModel.getToolTip(row, column, onLabelView);
    }

    @Override
    public int getResizeColumnIndex(int identifier) {
        // From here to setColumnWidth and getColumnCellFormat, calls go unchanged to the wrapped
        // format model.
        return formatModel.getResizeColumnIndex(identifier);
    }

    @Override
    public void addTableModelListener(LNTableModelListener listener) {
        // Listeners are registered on the wrapped format model, not on the table model.
        formatModel.addTableModelListener(listener);
    }

    @Override
    public void removeTableModelListener(LNTableModelListener listener) {
        formatModel.removeTableModelListener(listener);
    }

    @Override
    public double getColumnAdjustingWeight(int columnIndex) {
        return formatModel.getColumnAdjustingWeight(columnIndex);
    }

    @Override
    public void setColumnAdjustingWidth(int columnIndex, double weight) {
        formatModel.setColumnAdjustingWidth(columnIndex, weight);
    }

    @Override
    public int getRowHeight(int row, UIScaleContext uicsc) {
        return formatModel.getRowHeight(row, uicsc);
    }

    @Override
    public void setRowHeight(int row, int value) {
        formatModel.setRowHeight(row, value);
    }

    @Override
    public void setRowHeight(RowHeightContainer[] containers) {
        formatModel.setRowHeight(containers);
    }

    @Override
    public int getColumnWidth(int column, UIScaleContext uicsc) {
        return formatModel.getColumnWidth(column, uicsc);
    }

    @Override
    public void setColumnWidth(int column, int value) {
        formatModel.setColumnWidth(column, value);
    }

    @Override
    public void setColumnWidth(ColumnWidthContainer[] containers) {
        formatModel.setColumnWidth(containers);
    }

    @Override
    public LNCellFormat getColumnCellFormat(int col, boolean isLabel) {
        return formatModel.getColumnCellFormat(col, isLabel);
    }

    @Override
    public void addTableEditingCellHandler(LNTableEditingCellHandler handler) {
        // From here to the end, apart from isCheckPoint, calls go unchanged to the wrapped table
        // model.
        tableModel.addTableEditingCellHandler(handler);
    }

    @Override
    public void removeTableEditingCellHandler(LNTableEditingCellHandler handler) {
        tableModel.removeTableEditingCellHandler(handler);
    }

    @Override
    public void getSpanning(int row, int column, Dimension result) {
        tableModel.getSpanning(row, column, result);
    }

    @Override
    public LNTableCellType getCellType(int row, int column) {
        return tableModel.getCellType(row, column);
    }

    @Override
    public int getColumnLabelRowCount() {
        return tableModel.getColumnLabelRowCount();
    }

    @Override
    public int getRowLabelColumnCount() {
        return tableModel.getRowLabelColumnCount();
    }

    @Override
    public Object getDataItem(int row, int column) {
        return tableModel.getDataItem(row, column);
    }

    @Override
    public void setDataItems(DataItem[] data) {
        tableModel.setDataItems(data);
    }

    @Override
    public Symbol getSymbol(int row, int column) {
        return tableModel.getSymbol(row, column);
    }

    @Override
    public int getRowCount() {
        return tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    @Override
    public Object getColumnLabel(int row, int col) {
        return tableModel.getColumnLabel(row, col);
    }

    @Override
    public Object getRowLabel(int row, int col) {
        return tableModel.getRowLabel(row, col);
    }

    @Override
    public boolean isBreakableAfterColumn(int col) {
        return tableModel.isBreakableAfterColumn(col);
    }

    @Override
    public boolean isBreakableAfterRow(int row) {
        return tableModel.isBreakableAfterRow(row);
    }

    @Override
    public void localeChanged() {
        tableModel.localeChanged();
    }

    private boolean isCheckPoint(int row) {
        // Only the comment column is read, so a whole row is coloured by that single cell whatever
        // column is being drawn.
        return getDataItem(row, commentColumn) instanceof AuditTrailCheckPointContainer;
    }
}

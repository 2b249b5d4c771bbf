/*
 * Adapts a WebReportContent to the ExcelExportTree interface so the exporter can walk its row tree
 * and its nested column headers. The constructor hangs report.treedata under an unnamed, hidden
 * root. It also flattens the header tree into leaf columns after a row-label column, records how
 * many header rows the deepest leaf needs, and sizes the label column from the longest row name.
 * The column layout and label width are fixed at construction, while cell values and the sheet
 * name are read from the report on each call.
 */
package com.calnolio.summa.servlet.rest.webclient.excel;

import com.calnolio.lisa.excel.export.ExcelExportTree;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.servlet.rest.webclient.container.CellValue;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.WebReportContent;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;

public class WebReportContentExcelExportTree implements ExcelExportTree {

    private final TreeNode root;
    /**
     * Index 0 is the row-label column. Each index k from 1 on is a leaf header whose values sit at
     * column_values index k - 1. Group headers are kept only as parent links.
     */
    private final List<HeaderNode> columns = new ArrayList<>();
    private final int rowLabelWidth;
    private final WebReportContent report;
    /**
     * One more than the deepest leaf's depth; stays 0 when the report has no headers.
     */
    private int labelRowCount;

    /**
     * Shared by every instance and set up once in the static block. The label column uses
     * treeCellFormat, value cells use valueCellFormat and header labels use labelCellFormat.
     */
    private static final LNCellFormat treeCellFormat = new LNCellFormat();
    private static final LNCellFormat valueCellFormat = new LNCellFormat();
    private static final LNCellFormat labelCellFormat = new LNCellFormat();

    static {
        treeCellFormat.setTraversable(true);
        treeCellFormat.setHorizontalAlignment(2);
        valueCellFormat.setTraversable(true);
        valueCellFormat.setHorizontalAlignment(3);
        labelCellFormat.setTraversable(true);
        labelCellFormat.setHorizontalAlignment(1);
    }

    public WebReportContentExcelExportTree(@NotNull WebReportContent report) {
        this.report = report;
        root = new TreeNode();
        root.children = report.treedata;
        // Must be added before addColumns so it lands at index 0, the column that getDataItem and
        // getColumnWidth treat as row labels.
        columns.add(new HeaderNode(buildRootHeader(report), null, 0));
        addColumns(report.headers, null, 0);
        rowLabelWidth = maxLabelWidth();
    }

    @Override
    public void prepareExport() {
    }

    @NotNull
    @Override
    public Data<?> getSheetName() {
        return VarChar.safeValueOf(report.name);
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public int getChildCount(Object o) {
        List<TreeNode> children = ((TreeNode) o).children;
        return children == null ? 0 : children.size();
    }

    @Override
    public TreeNode getChild(Object o, int i) {
        // Unlike getChildCount this does not guard against null children, so callers must keep i
        // below getChildCount.
        return ((TreeNode) o).children.get(i);
    }

    @Override
    public int getColumnSpanning(int row, int column) {
        return 1;
    }

    @Override
    public int getColumnLabelSpanning(int row, int column) {
        // A leaf header spans one column, and a group spans as many as it has leaf descendants; a
        // group with children X and Y{Y1,Y2} spans 3.
        return countLeaves(headerAt(row, column));
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public int getColumnLabelRowCount() {
        return labelRowCount;
    }

    @Override
    public Object getDataItem(Object node, int column) {
        TreeNode n = (TreeNode) node;
        if (column == 0) return n.name;
        // Shifted by one because column 0 holds the row name; a node with fewer values than leaf
        // columns makes List.get throw.
        CellValue cv = n.column_values.get(column - 1);
        FormattedNumber fn = cv.getFormattedNumber();
        // Prefers the FormattedNumber and falls back to the formatted value when
        // getFormattedNumber returns null.
        return fn == null ? cv.getFormattedValue() : fn;
    }

    @Override
    public Object getColumnLabel(int row, int column) {
        return headerAt(row, column).name;
    }

    @Override
    public int getColumnWidth(int column, UIScaleContext uiScaleContext) {
        // Value columns have a fixed width of 100, and the scale context is not applied to any
        // column.
        return (column == 0) ? rowLabelWidth : 100;
    }

    @Override
    public int getRowHeight(Object node, boolean customRendererHeight, UIScaleContext uiScaleContext) {
        return 20;
    }

    @Override
    public int getColumnLabelRowHeight(int row, UIScaleContext uiScaleContext) {
        return 20;
    }

    @Override
    public LNCellFormat getCellFormat(Object node, int column) {
        return (column == 0) ? treeCellFormat : valueCellFormat;
    }

    @Override
    public LNCellFormat getColumnLabelFormat(int row, int column) {
        return (column == 0) ? treeCellFormat : labelCellFormat;
    }

    @Override
    public boolean isRootVisible() {
        // The synthetic root has no label of its own, so its children appear as the top-level
        // rows.
        return false;
    }

    @Override
    public boolean isCollapsed(Object path) {
        // Every row is exported expanded, which matches maxLabelWidth measuring all rows.
        return false;
    }

    @NotNull
    private static ColumnHeader buildRootHeader(@NotNull WebReportContent report) {
        ColumnHeader rootHeader = new ColumnHeader();
        if (report.firstRowDimensionValues != null && report.firstRowDimensionValues.displayCurrency != null) {
            rootHeader.name = report.firstRowDimensionValues.displayCurrency.name;
        } else if (report.secondRowDimensionValues != null && report.secondRowDimensionValues.displayCurrency != null) {
            rootHeader.name = report.secondRowDimensionValues.displayCurrency.name;
        }
        return rootHeader;
    }

    @NotNull
    private ColumnHeader headerAt(int row, int column) {
        HeaderNode n = columns.get(column);
        // Climbs parent links from the column's leaf until the depth is no more than row +
        // labelRowCount. Column 0's node has depth 0 and no parent, so the climb stops there at
        // once whenever that sum is not negative.
        while (n.depth > row + labelRowCount) {
            n = n.parent;
        }
        return n.header;
    }

    private int countLeaves(@NotNull ColumnHeader root) {
        int n = 0;
        // Used as a queue (removeFirst, with addAll at the tail); the visiting order does not
        // change the count.
        Deque<ColumnHeader> stack = new LinkedList<>();
        stack.add(root);
        while (!stack.isEmpty()) {
            ColumnHeader h = stack.removeFirst();
            if (h.children == null || h.children.isEmpty()) {
                ++n;
            } else {
                stack.addAll(h.children);
            }
        }
        return n;
    }

    /**
     * Depth-first flattening in header order, where only leaves become columns and each keeps a
     * HeaderNode chain to its groups. For headers A and B{B1,B2}, the list becomes root, A (depth
     * 0), then B1 and B2 (depth 1, parent B), and labelRowCount becomes 2.
     */
    private void addColumns(List<ColumnHeader> headers, HeaderNode parent, int depth) {
        for (ColumnHeader h : headers) {
            HeaderNode n = new HeaderNode(h, parent, depth);
            if (h.children == null || h.children.isEmpty()) {
                columns.add(n);
                labelRowCount = Math.max(labelRowCount, depth + 1);
            } else {
                addColumns(h.children, n, depth + 1);
            }
        }
    }

    /**
     * Visits every row regardless of collapse state. Each node needs a non-null name here, and null
     * children count as none. The width is 8 per character, so a longest name of 25 characters gives 200.
     */
    private int maxLabelWidth() {
        // Starts from the top-level rows rather than root, whose name this class never sets.
        Deque<TreeNode> stack = new LinkedList<>(report.treedata);
        int w = 0;
        while (!stack.isEmpty()) {
            TreeNode n = stack.removeFirst();
            if (n.children != null) stack.addAll(n.children);
            w = Math.max(w, n.name.length());
        }
        return w * 8;
    }

    /**
     * Links a header to its enclosing group. Top-level headers and the row-label column have a
     * null parent and depth 0.
     */
    private static class HeaderNode {
        private final ColumnHeader header;
        private final HeaderNode parent;
        private final int depth;

        private HeaderNode(ColumnHeader header, HeaderNode parent, int depth) {
            this.header = header;
            this.parent = parent;
            this.depth = depth;
        }
    }
}

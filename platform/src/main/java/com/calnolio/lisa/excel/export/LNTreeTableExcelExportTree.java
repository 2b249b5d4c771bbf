/*
 * Adapts a tree table to the export tree interface. The exporter walks nodes from getRoot through
 * getChildCount and getChild, and reads values, labels, formats and sizes per node and column from
 * the tree table's model and format model. prepareExport asks the tree table to fetch all values
 * before that walk. isCollapsed decides whose children are exported: with allNodes every node
 * counts as expanded, otherwise the table's expansion state is used. Widths and heights are scaled
 * with the context the caller passes in.
 */
package com.calnolio.lisa.excel.export;

import javax.swing.tree.TreePath;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.Data;

/**
 * Exports what a tree table shows: its model's values and labels, with its formats and widths.
 */
public class LNTreeTableExcelExportTree implements ExcelExportTree {

	private final LNTreeTable treeTable;
	private final boolean allNodes;
	private final Data<?> sheetName;

	/**
	 * @param allNodes export all nodes; otherwise only those the table shows expanded
	 */
	public LNTreeTableExcelExportTree(LNTreeTable treeTable, boolean allNodes, Data<?> sheetName) {
		this.treeTable = treeTable;
		this.allNodes = allNodes;
		this.sheetName = sheetName;
	}

	private LNTreeTableModel model() {
		return treeTable.getModel();
	}

	@Override
	public void prepareExport() {
		treeTable.ensureAllValuesFetched();
	}

	@Override
	public Data<?> getSheetName() {
		return sheetName;
	}

	@Override
	public Object getRoot() {
		return model().getRoot();
	}

	@Override
	public int getChildCount(Object node) {
		// A leaf reports no children whatever the model's child count says; the count is asked for
		// only on non-leaves.
		return model().isLeaf(node) ? 0 : model().getChildCount(node);
	}

	@Override
	public Object getChild(Object node, int index) {
		return model().getChild(node, index);
	}

	@Override
	public int getColumnSpanning(int row, int column) {
		// Data cells never span columns; only column labels take their spanning from the model.
		return 1;
	}

	@Override
	public int getColumnLabelSpanning(int row, int column) {
		return model().getColumnLabelSpanning(row, column);
	}

	@Override
	public int getColumnCount() {
		return model().getColumnCount();
	}

	@Override
	public int getColumnLabelRowCount() {
		return model().getColumnLabelRowCount();
	}

	@Override
	public Object getDataItem(Object node, int column) {
		return model().getDataItem(node, column);
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return model().getColumnLabel(row, column);
	}

	@Override
	public int getColumnWidth(int column, UIScaleContext uiScaleContext) {
		return treeTable.getFormatModel().getColumnWidth(column, uiScaleContext);
	}

	@Override
	public int getRowHeight(Object node, boolean customRendererHeight, UIScaleContext uiScaleContext) {
		return treeTable.getFormatModel().getRowHeight(node, customRendererHeight, uiScaleContext);
	}

	@Override
	public int getColumnLabelRowHeight(int row, UIScaleContext uiScaleContext) {
		// Label rows have a fixed base height of 20, scaled by the given context, whatever the row
		// or the model.
		return uiScaleContext.scaleValue(20);
	}

	@Override
	public LNCellFormat getCellFormat(Object node, int column) {
		return treeTable.getFormatModel().getCellFormat(node, column, false);
	}

	@Override
	public LNCellFormat getColumnLabelFormat(int row, int column) {
		return treeTable.getFormatModel().getColumnLabelFormat(row, column, false);
	}

	@Override
	public boolean isRootVisible() {
		return treeTable.isRootVisible();
	}

	@Override
	public boolean isCollapsed(Object node) {
		// With allNodes no node is collapsed, so the exporter walks every subtree.
		if (allNodes) {
			return false;
		}
		TreePath path = treeTable.getTreePath(node);
		// A node is collapsed when the table does not show it expanded, except for the root (path
		// count 1) while the root is hidden. For that hidden root, !isExpanded is true but the
		// exception is also true, so the result is false and its children are still exported.
		return !treeTable.isExpanded(path) && !(path.getPathCount() == 1 && !treeTable.isRootVisible());
	}
}

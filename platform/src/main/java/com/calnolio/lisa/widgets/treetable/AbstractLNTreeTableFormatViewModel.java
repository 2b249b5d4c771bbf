package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.other.Symbol;

/**
 * A tree table model that is its own format model: subclasses give the tree and may override the formats; the
 * column widths and weights and row heights the user sets are kept here, and their changes go to the model's
 * listeners.
 */
public abstract class AbstractLNTreeTableFormatViewModel extends AbstractLNTreeTableViewModel implements LNTreeTableFormatModel {

	private final NodeFormatModel format = new NodeFormatModel();

	protected AbstractLNTreeTableFormatViewModel(Object root) {
		super(root);
		format.addTreeTableModelListener(this::fireTreeTableModelEvent);
	}

	/** The format of the node's whole row; null leaves the cells to the column formats. */
	public LNCellFormat getRowFormat(Object node, boolean selected) {
		return null;
	}

	public LNCellFormat getColumnCellFormat(int column, boolean selected) {
		return format.getColumnCellFormat(column, selected);
	}

	/** The node's row format, else the column's. */
	@Override
	public LNCellFormat getCellFormat(Object node, int column, boolean selected) {
		LNCellFormat rowFormat = getRowFormat(node, selected);
		return rowFormat != null ? rowFormat : getColumnCellFormat(column, selected);
	}

	@Override
	public LNCellFormat getColumnLabelFormat(int row, int column, boolean selected) {
		return format.getColumnLabelFormat(row, column, selected);
	}

	public int getColumnLabelRowHeight(int row, UIScaleContext scaleContext) {
		return format.getColumnLabelRowHeight(row, scaleContext);
	}

	@Override
	public int getColumnWidth(int column, UIScaleContext scaleContext) {
		return format.getColumnWidth(column, scaleContext);
	}

	public void setColumnWidth(int column, int width) {
		format.setColumnWidth(column, width);
	}

	@Override
	public void setColumnWidth(ColumnWidthContainer[] widths) {
		format.setColumnWidth(widths);
	}

	@Override
	public double getColumnAdjustingWeight(int column) {
		return format.getColumnAdjustingWeight(column);
	}

	public void setColumnAdjustingWeight(int column, double weight) {
		format.setColumnAdjustingWeight(column, weight);
	}

	@Override
	public int getRowHeight(Object node, boolean treeView, UIScaleContext scaleContext) {
		return format.getRowHeight(node, treeView, scaleContext);
	}

	public void setRowHeight(Object node, int height) {
		format.setRowHeight(node, height);
	}

	@Override
	public void setRowHeight(NodeHeightContainer[] heights) {
		format.setRowHeight(heights);
	}

	@Override
	public Symbol getSymbol(Object node) {
		return format.getSymbol(node);
	}

	/** Nothing is edited in the model itself; subclasses with editors end their edits here. */
	@Override
	public void commitEditing() {
		format.commitEditing();
	}
}

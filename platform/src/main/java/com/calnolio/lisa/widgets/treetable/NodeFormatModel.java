package com.calnolio.lisa.widgets.treetable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.other.Symbol;

/**
 * The default look of a tree table: the first column left aligned, the others right aligned,
 * widths the user set (else a default), and the symbol a node tells (FormatableNode).
 */
public class NodeFormatModel implements LNTreeTableFormatModel {

	private static final int DEFAULT_COLUMN_WIDTH = 100;
	private static final int DEFAULT_ROW_HEIGHT = 20;

	private final Map<Integer, Integer> columnWidths = new HashMap<>();
	private final Map<Integer, Double> columnWeights = new HashMap<>();
	private final Map<Object, Integer> rowHeights = new HashMap<>();
	private final List<LNTreeTableModelListener> listeners = new CopyOnWriteArrayList<>();

	public NodeFormatModel() {
	}

	/** Forgets the widths, weights and heights set. */
	public void clear() {
		columnWidths.clear();
		columnWeights.clear();
		rowHeights.clear();
	}

	/** A new format each call, so callers may change it. */
	public LNCellFormat getColumnCellFormat(int column, boolean selected) {
		return (column == 0 ? LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT : LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT).cloneFormat();
	}

	/** The format of the node's whole row; null leaves the cells to the column formats. */
	public LNCellFormat getRowFormat(Object node, boolean selected) {
		return null;
	}

	/** The node's row format, else the column's. */
	@Override
	public LNCellFormat getCellFormat(Object node, int column, boolean selected) {
		LNCellFormat rowFormat = getRowFormat(node, selected);
		return rowFormat != null ? rowFormat : getColumnCellFormat(column, selected);
	}

	/** The height of a column label row. */
	public int getColumnLabelRowHeight(int row, UIScaleContext scaleContext) {
		return scaleContext == null ? DEFAULT_ROW_HEIGHT : scaleContext.scaleValue(DEFAULT_ROW_HEIGHT);
	}

	@Override
	public LNCellFormat getColumnLabelFormat(int row, int column, boolean selected) {
		return LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
	}

	@Override
	public int getColumnWidth(int column, UIScaleContext scaleContext) {
		int width = columnWidths.getOrDefault(column, DEFAULT_COLUMN_WIDTH);
		return scaleContext == null ? width : scaleContext.scaleValue(width);
	}

	public void setColumnWidth(int column, int width) {
		columnWidths.put(column, width);
		fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
	}

	@Override
	public void setColumnWidth(ColumnWidthContainer[] widths) {
		for (ColumnWidthContainer container : widths) {
			columnWidths.put(container.getColumn(), container.getWidth());
		}
		fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
	}

	@Override
	public double getColumnAdjustingWeight(int column) {
		return columnWeights.getOrDefault(column, 0.0);
	}

	public void setColumnAdjustingWeight(int column, double weight) {
		columnWeights.put(column, weight);
	}

	@Override
	public int getRowHeight(Object node, boolean treeView, UIScaleContext scaleContext) {
		int height = rowHeights.getOrDefault(node, DEFAULT_ROW_HEIGHT);
		return scaleContext == null ? height : scaleContext.scaleValue(height);
	}

	public void setRowHeight(Object node, int height) {
		setRowHeight(new NodeHeightContainer[] { new NodeHeightContainer(node, height) });
	}

	@Override
	public void setRowHeight(NodeHeightContainer[] heights) {
		for (NodeHeightContainer container : heights) {
			rowHeights.put(container.getNode(), container.getHeight());
		}
		fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TREE_TABLE_DATA_CHANGED));
	}

	@Override
	public Symbol getSymbol(Object node) {
		return node instanceof FormatableNode ? ((FormatableNode) node).getSymbol() : Symbol.NIL;
	}

	/** Nothing is edited in this model itself; subclasses with editors end their edits here. */
	@Override
	public void commitEditing() {
	}

	@Override
	public void addTreeTableModelListener(LNTreeTableModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeTreeTableModelListener(LNTreeTableModelListener listener) {
		listeners.remove(listener);
	}

	public void fireTreeTableModelEvent(LNTreeTableModelEvent event) {
		for (LNTreeTableModelListener listener : listeners) {
			listener.modelChanged(event);
		}
	}
}

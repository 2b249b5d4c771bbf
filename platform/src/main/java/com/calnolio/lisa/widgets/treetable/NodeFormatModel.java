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
	/** The row format of a node no subclass formats; never changed, as subclasses change clones of it. */
	private static final LNCellFormat PLAIN_ROW_FORMAT = new LNCellFormat();

	private final Map<Integer, Integer> columnWidths = new HashMap<>();
	private final Map<Integer, Double> columnWeights = new HashMap<>();
	private final Map<Object, Integer> rowHeights = new HashMap<>();
	private final List<LNTreeTableModelListener> listeners = new CopyOnWriteArrayList<>();

	// where widths and weights are kept instead of in this model; null for this model
	private final com.calnolio.lisa.widgets.table.ColumnWidthSupport widthSupport;
	private final boolean firstColumnLeft;
	private final boolean showSymbols;
	private final boolean resizable;
	private final int defaultColumnWidth;
	private final double defaultColumnWeight;

	public NodeFormatModel() {
		this(true, true, true, DEFAULT_COLUMN_WIDTH, 0.0);
	}

	/** A model keeping the column widths and weights in the given support. */
	public NodeFormatModel(@org.jetbrains.annotations.NotNull com.calnolio.lisa.widgets.table.ColumnWidthSupport widthSupport) {
		this.widthSupport = widthSupport;
		this.firstColumnLeft = true;
		this.showSymbols = true;
		this.resizable = true;
		this.defaultColumnWidth = DEFAULT_COLUMN_WIDTH;
		this.defaultColumnWeight = 0.0;
	}

	/**
	 * @param firstColumnLeft     whether the first column is left aligned (else all are right aligned)
	 * @param showSymbols         whether the symbols the nodes tell are shown
	 * @param resizable           whether widths set (by the user) are kept
	 * @param defaultColumnWidth  the width of a column no width was set for
	 * @param defaultColumnWeight the share of free width a column without a weight of its own takes
	 */
	public NodeFormatModel(boolean firstColumnLeft, boolean showSymbols, boolean resizable, int defaultColumnWidth,
			double defaultColumnWeight) {
		this.widthSupport = null;
		this.firstColumnLeft = firstColumnLeft;
		this.showSymbols = showSymbols;
		this.resizable = resizable;
		this.defaultColumnWidth = defaultColumnWidth;
		this.defaultColumnWeight = defaultColumnWeight;
	}

	/** Forgets the widths, weights and heights set. */
	public void clear() {
		columnWidths.clear();
		columnWeights.clear();
		rowHeights.clear();
	}

	/** A new format each call, so callers may change it. */
	public LNCellFormat getColumnCellFormat(int column, boolean selected) {
		return (column == 0 && firstColumnLeft ? LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT : LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT).cloneFormat();
	}

	/**
	 * The format of the node's whole row: a plain one (no font or colours), which a subclass clones before it changes it
	 * and which leaves the cells to the column formats.
	 */
	public LNCellFormat getRowFormat(Object node, boolean selected) {
		return PLAIN_ROW_FORMAT;
	}

	/** The node's row format, else the column's. */
	@Override
	public LNCellFormat getCellFormat(Object node, int column, boolean selected) {
		LNCellFormat rowFormat = getRowFormat(node, selected);
		return rowFormat != null && rowFormat != PLAIN_ROW_FORMAT ? rowFormat : getColumnCellFormat(column, selected);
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
		int width = widthSupport != null ? widthSupport.getColumnWidth(column) : columnWidths.getOrDefault(column, defaultColumnWidth);
		return scaleContext == null ? width : scaleContext.scaleValue(width);
	}

	public void setColumnWidth(int column, int width) {
		if (widthSupport != null) {
			widthSupport.setColumnWidth(column, width);
		} else if (resizable) {
			columnWidths.put(column, width);
		}
		fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
	}

	@Override
	public void setColumnWidth(ColumnWidthContainer[] widths) {
		for (ColumnWidthContainer container : widths) {
			if (widthSupport != null) {
				widthSupport.setColumnWidth(container.getColumn(), container.getWidth());
			} else if (resizable) {
				columnWidths.put(container.getColumn(), container.getWidth());
			}
		}
		fireTreeTableModelEvent(new LNTreeTableModelEvent(this, LNTreeTableModelEvent.Type.TABLE_COLUMN_WIDTH_CHANGED));
	}

	@Override
	public double getColumnAdjustingWeight(int column) {
		return widthSupport != null ? widthSupport.getColumnAdjustingWeight(column) : columnWeights.getOrDefault(column, defaultColumnWeight);
	}

	public void setColumnAdjustingWeight(int column, double weight) {
		if (widthSupport != null) {
			widthSupport.setColumnAdjustingWeight(column, weight);
		} else {
			columnWeights.put(column, weight);
		}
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
		return showSymbols && node instanceof FormatableNode ? ((FormatableNode) node).getSymbol() : Symbol.NIL;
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

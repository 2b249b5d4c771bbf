/*
 * A base class for a table model that also serves as its own format model. It gives neutral
 * answers for content and format: no label rows or columns, single-cell spans, no formats or
 * symbols, and a NIL tooltip. It stores the column widths, column weights and row heights that are
 * set, in sparse maps keyed by index. Every change reaches the listeners as one LNTableModelEvent,
 * whose type says what changed. Batch writes go through setDataItem, which subclasses override.
 */
package com.calnolio.lisa.widgets.table;

import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Base of a table model that is its own format model. It keeps the listeners, the column widths and weights and row
 * heights the user set, and writes entered values cell by cell through {@link #setDataItem(int, int, Object)}.
 * Subclasses give the content.
 */
public abstract class AbstractLNTableModelAndFormatModel implements LNTableModel, LNTableFormatModel {

	/**
	 * Unscaled defaults, used for any column or row with no stored value.
	 */
	public static final int DEFAULT_COLUMN_WIDTH = 100;
	public static final int DEFAULT_ROW_HEIGHT = 18;

	private final List<LNTableModelListener> listeners = new CopyOnWriteArrayList<>();
	private final List<LNTableEditingCellHandler> editingCellHandlers = new CopyOnWriteArrayList<>();
	/**
	 * Only set indexes have entries, and each entry stays until it is overwritten.
	 */
	private final Map<Integer, Integer> columnWidths = new HashMap<>();
	private final Map<Integer, Double> columnWeights = new HashMap<>();
	private final Map<Integer, Integer> rowHeights = new HashMap<>();

	// ------------------------------------------------------------------ content

	@Override
	public int getColumnLabelRowCount() {
		return 0;
	}

	@Override
	public int getRowLabelColumnCount() {
		return 0;
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return null;
	}

	@Override
	public Object getRowLabel(int row, int column) {
		return null;
	}

	/** Writes each item; when one of them changed the model, the listeners learn that the data changed. */
	@Override
	public void setDataItems(DataItem[] items) {
		boolean changed = false;
		for (DataItem item : items) {
			// The non-short-circuit |= writes every item even after one has already changed the
			// model, and a single DATA_CHANGED then covers the whole batch; an empty array or no
			// change fires nothing.
			changed |= setDataItem(item.getRow(), item.getColumn(), item.getValue());
		}
		if (changed) {
			fireTableTotalReset(LNTableModelEvent.DATA_CHANGED);
		}
	}

	/**
	 * Writes one entered value.
	 *
	 * @return whether the model changed; this base holds no values and changes nothing
	 */
	public boolean setDataItem(int row, int column, Object value) {
		// Overrides return true to make setDataItems fire its event.
		return false;
	}

	@Override
	public void getSpanning(int row, int column, Dimension result) {
		// Every cell spans one row and one column.
		result.setSize(1, 1);
	}

	@Override
	public LNTableCellType getCellType(int row, int column) {
		return null;
	}

	@Override
	public Symbol getSymbol(int row, int column) {
		return null;
	}

	@Override
	public String getCellComment(int row, int column, boolean withLabels) {
		return null;
	}

	@NotNull
	@Override
	public Data getToolTip(int row, int column, boolean onLabelView) {
		return Text.NIL;
	}

	@Override
	public boolean isBreakableAfterColumn(int column) {
		// Every column and row boundary reports true here.
		return true;
	}

	@Override
	public boolean isBreakableAfterRow(int row) {
		return true;
	}

	@Override
	public void localeChanged() {
		// A locale change fires a TOTAL_RESET.
		fireTableTotalReset();
	}

	@Override
	public void addTableEditingCellHandler(LNTableEditingCellHandler handler) {
		editingCellHandlers.add(handler);
	}

	@Override
	public void removeTableEditingCellHandler(LNTableEditingCellHandler handler) {
		editingCellHandlers.remove(handler);
	}

	/** Asks the tables showing this model to edit the cell. */
	protected void fireStartEditing(int row, int column) {
		for (LNTableEditingCellHandler handler : editingCellHandlers) {
			handler.startEditing(row, column);
		}
	}

	// ------------------------------------------------------------------ format

	/** The row's format for data cells, else the column's. */
	@Override
	public LNCellFormat getCellFormat(int row, int column, boolean headerRow) {
		// A row format applies only to data cells with row >= 0; header rows and negative rows use
		// the column format. For example, row 3 as a data cell with no row format falls back to
		// getColumnCellFormat(column, false).
		LNCellFormat rowFormat = row >= 0 && !headerRow ? getRowCellFormat(row) : null;
		return rowFormat != null ? rowFormat : getColumnCellFormat(column, headerRow);
	}

	@Override
	public LNCellFormat getRowCellFormat(int row) {
		return null;
	}

	@Override
	public LNCellFormat getColumnCellFormat(int column, boolean isLabel) {
		return null;
	}

	@Override
	public int getResizeColumnIndex(int identifier) {
		// Each identifier maps to the column with the same index.
		return identifier;
	}

	@Override
	public void addTableModelListener(LNTableModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeTableModelListener(LNTableModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public double getColumnAdjustingWeight(int column) {
		Double weight = columnWeights.get(column);
		// An unset column weighs 0.
		return weight == null ? 0 : weight;
	}

	@Override
	public void setColumnAdjustingWidth(int column, double weight) {
		// The value is stored as given, with no range check, and a COLUMN_WIDTH_CHANGED event
		// follows.
		columnWeights.put(column, weight);
		fireTableColumnWidthChanged();
	}

	@Override
	public int getRowHeight(int row, UIScaleContext scaleContext) {
		Integer height = rowHeights.get(row);
		// A stored height is returned as stored; only the default is scaled. With no entry and a
		// null context, the result is 18.
		return height != null ? height : scaleContext == null ? DEFAULT_ROW_HEIGHT : scaleContext.scaleValue(DEFAULT_ROW_HEIGHT);
	}

	@Override
	public void setRowHeight(int row, int height) {
		rowHeights.put(row, height);
		// Row heights are reported as DATA_CHANGED rather than as a width change.
		fireTableTotalReset(LNTableModelEvent.DATA_CHANGED);
	}

	@Override
	public void setRowHeight(RowHeightContainer[] containers) {
		for (RowHeightContainer container : containers) {
			// Later containers for the same row overwrite earlier ones, and one event follows the
			// whole array.
			rowHeights.put(container.getRow(), container.getHeight());
		}
		fireTableTotalReset(LNTableModelEvent.DATA_CHANGED);
	}

	@Override
	public int getColumnWidth(int column, UIScaleContext scaleContext) {
		Integer width = columnWidths.get(column);
		// The same rule applies as for row heights: a stored width stays unscaled, and the default
		// of 100 is scaled only when a context is given.
		return width != null ? width : scaleContext == null ? DEFAULT_COLUMN_WIDTH : scaleContext.scaleValue(DEFAULT_COLUMN_WIDTH);
	}

	@Override
	public void setColumnWidth(int column, int width) {
		columnWidths.put(column, width);
		fireTableColumnWidthChanged();
	}

	@Override
	public void setColumnWidth(ColumnWidthContainer[] containers) {
		for (ColumnWidthContainer container : containers) {
			columnWidths.put(container.getColumn(), container.getWidth());
		}
		fireTableColumnWidthChanged();
	}

	// ------------------------------------------------------------------ events

	/** Rows, columns and values may all have changed. */
	protected void fireTableTotalReset() {
		fireTableTotalReset(LNTableModelEvent.TOTAL_RESET);
	}

	/** @param type one of the types of {@link LNTableModelEvent} */
	protected void fireTableTotalReset(byte type) {
		// One event, with this model as its source, is shared by every listener.
		LNTableModelEvent event = new LNTableModelEvent(this, type);
		for (LNTableModelListener listener : listeners) {
			listener.modelChanged(event);
		}
	}

	protected void fireTableColumnWidthChanged() {
		// Width changes and weight changes both use this event type.
		fireTableTotalReset(LNTableModelEvent.COLUMN_WIDTH_CHANGED);
	}
}

package com.calnolio.lisa.widgets.table;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The content of a table: data cells addressed by row and column from 0, plus column label rows above them and row
 * label columns left of them, addressed by negative rows and columns (-1 is the one next to the data).
 */
public interface LNTableModel {

	int getRowCount();

	int getColumnCount();

	/** The number of label rows above the data rows. */
	int getColumnLabelRowCount();

	/** The number of label columns left of the data columns. */
	int getRowLabelColumnCount();

	Object getDataItem(int row, int column);

	/** Writes values the user entered. */
	void setDataItems(DataItem[] items);

	/** @param row the label row, from -getColumnLabelRowCount() to -1 */
	Object getColumnLabel(int row, int column);

	/** @param column the label column, from -getRowLabelColumnCount() to -1 */
	Object getRowLabel(int row, int column);

	/** Sets result to the number of columns (width) and rows (height) the cell covers. */
	void getSpanning(int row, int column, Dimension result);

	LNTableCellType getCellType(int row, int column);

	Symbol getSymbol(int row, int column);

	String getCellComment(int row, int column, boolean withLabels);

	@NotNull
	Data getToolTip(int row, int column, boolean onLabelView);

	boolean isBreakableAfterColumn(int column);

	boolean isBreakableAfterRow(int row);

	/** The display language changed; labels and values are to be shown anew. */
	void localeChanged();

	void addTableEditingCellHandler(LNTableEditingCellHandler handler);

	void removeTableEditingCellHandler(LNTableEditingCellHandler handler);

	/**
	 * The listener hears of changes of the model's content. Models whose content changes tell
	 * their listeners; by default a model is taken not to change, and no listener is kept.
	 */
	default void addTableModelListener(LNTableModelListener listener) {
	}

	default void removeTableModelListener(LNTableModelListener listener) {
	}
}

package com.calnolio.lisa.widgets.table;

/**
 * Keeps the widths and adjusting weights of a table's columns. The setters return whether they took the value.
 */
public interface ColumnWidthSupport {

	/** The width in pixels. */
	int getColumnWidth(int columnIndex);

	boolean setColumnWidth(int columnIndex, int width);

	/** The share of free width the column takes; 0 keeps its width. */
	double getColumnAdjustingWeight(int columnIndex);

	boolean setColumnAdjustingWeight(int columnIndex, double weight);
}

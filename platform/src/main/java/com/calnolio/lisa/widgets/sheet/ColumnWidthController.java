package com.calnolio.lisa.widgets.sheet;

/**
 * Gives and stores the widths and weights of a sheet's columns and row label columns, in place of the values set on
 * the columns. The setters return whether they took the value.
 */
public interface ColumnWidthController {

	/** The width in pixels of the data column. */
	int getColumnWidth(int column);

	boolean setColumnWidth(int column, int width);

	/** The share of free width the data column takes; 0 keeps its width. */
	double getColumnAdjustingWeight(int column);

	boolean setColumnAdjustingWeight(int column, double weight);

	/** The width in pixels of the row label column. */
	int getRowLabelWidth(int index);

	boolean setRowLabelWidth(int index, int width);

	double getRowLabelAdjustingWeight(int index);
}

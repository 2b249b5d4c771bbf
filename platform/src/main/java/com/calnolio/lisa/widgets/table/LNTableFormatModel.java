package com.calnolio.lisa.widgets.table;

import com.calnolio.ui_scaling.dto.UIScaleContext;

/**
 * The look of a table: cell formats, column widths and weights, row heights. Its listeners learn of changes of the
 * table's content too.
 */
public interface LNTableFormatModel {

	/**
	 * @param row       negative for the column label rows (-1 the lowest)
	 * @param headerRow whether the cell lies in a label row
	 */
	LNCellFormat getCellFormat(int row, int column, boolean headerRow);

	/** The format of all cells of the row, or null. */
	LNCellFormat getRowCellFormat(int row);

	/** The format of all cells of the column, or null. */
	LNCellFormat getColumnCellFormat(int column, boolean isLabel);

	/** The column that changes width when the given one is resized. */
	int getResizeColumnIndex(int identifier);

	void addTableModelListener(LNTableModelListener listener);

	void removeTableModelListener(LNTableModelListener listener);

	/** The share of free width the column takes; 0 keeps its width fixed. */
	double getColumnAdjustingWeight(int column);

	void setColumnAdjustingWidth(int column, double weight);

	int getRowHeight(int row, UIScaleContext scaleContext);

	void setRowHeight(int row, int height);

	void setRowHeight(RowHeightContainer[] containers);

	int getColumnWidth(int column, UIScaleContext scaleContext);

	void setColumnWidth(int column, int width);

	void setColumnWidth(ColumnWidthContainer[] containers);
}

package com.calnolio.lisa.excel.export;

import com.calnolio.lisa.widgets.table.LNCellFormat;

/**
 * A table to export: label rows at the top, label columns at the left (addressed by negative rows and columns, -1
 * next to the values), then the values.
 */
public interface ExcelExportTable extends ExcelExportObject {

	int getColumnCount();

	int getRowCount();

	int getRowLabelColumnCount();

	int getColumnLabelRowCount();

	/** How many columns the value at row/column spans (at least 1). */
	int getColumnSpanning(int row, int column);

	Object getDataItem(int row, int column);

	Object getColumnLabel(int row, int column);

	Object getRowLabel(int row, int column);

	LNCellFormat getCellFormat(int row, int column);

	/** In pixels; 0 for the default. */
	int getRowHeight(int row);

	/** In pixels; 0 for the default. */
	int getColumnWidth(int column);

	/** Whether the table holds more rows than it exports (the rest was cut off). */
	default boolean isRowCountExceeded() {
		return false;
	}
}

package com.calnolio.lisa.report;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a report viewer format and type its cells beyond what the report says: a subclass
 * changes the format of a cell and tells the type of its content (e.g. for copying).
 */
public abstract class AbstractSimpleTableReportCellHandler {

	/**
	 * Changes the format of a cell; by default nothing.
	 *
	 * @param rowKey the key of the row (its content in the report)
	 * @param columnKey the key of the column
	 */
	public void enhanceFormat(int row, int column, @NotNull LNCellFormat format, Object rowKey, Object columnKey) {
	}

	/** The type of the cell's content; text by default. */
	@NotNull
	public LNTableCellType getCellType(Object rowKey, Object columnKey) {
		return LNTableCellType.STRING_CELL_TYPE;
	}
}

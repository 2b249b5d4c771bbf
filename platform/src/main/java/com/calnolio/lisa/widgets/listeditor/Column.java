package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * One column of a list editor whose rows are objects of type T: what the column shows of a row, how an edit changes
 * the row, and how its cells look.
 */
public interface Column<T> {

	/** The column's label in the head of the list editor. */
	@NotNull
	Data getColumnLabel(int columnIndex);

	/** What the column shows of the row object. */
	Object getValue(@NotNull T rowObject, int rowIndex);

	/**
	 * Writes an edited cell value into the row object.
	 *
	 * @return whether the row object changed
	 */
	boolean updateRowObject(T rowObject, Object cellValue, int rowIndex);

	/** The format (and editor) of the column's cell in the row. */
	LNCellFormat getCellFormat(T rowObject);

	/** The type of the column's cell in the row. */
	LNTableCellType getCellType(T rowObject);
}

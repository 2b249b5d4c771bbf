package com.calnolio.lisa.widgets.sheet;

/**
 * Told of changes of a {@link Sheet} and of requests to the tables showing it.
 */
public interface SheetListener {

	/** The pattern of a change that may touch everything. */
	byte ALL = 0;

	/** Rows, columns or labels were added or removed, or formats changed. */
	void sheetStructureChanged(byte pattern);

	/** Cell values changed. */
	void sheetDataChanged(byte pattern);

	void sheetColumnWidthChanged();

	/** The cell is to become the current cell. */
	void currentCell(Cell cell);

	/** A running edit is to be ended, keeping its value. */
	void commitIfEditing();

	/** A running edit is to be ended, dropping its value. */
	void abortIfEditing();
}

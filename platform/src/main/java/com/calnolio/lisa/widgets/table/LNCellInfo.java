package com.calnolio.lisa.widgets.table;

import org.jetbrains.annotations.Nullable;

/**
 * The cell an {@link LNCellEditor} is about to edit: its position, content and format. Content and format may be
 * replaced, for instance to turn a stored key into the value the editor shows.
 */
public class LNCellInfo {

	private final int currentRow;
	private final int currentColumn;
	private Object cellContent;
	private LNCellFormat cellFormat;

	public LNCellInfo(int currentRow, int currentColumn, @Nullable Object cellContent, @Nullable LNCellFormat cellFormat) {
		this.currentRow = currentRow;
		this.currentColumn = currentColumn;
		this.cellContent = cellContent;
		this.cellFormat = cellFormat;
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public int getCurrentColumn() {
		return currentColumn;
	}

	@Nullable
	public Object getCellContent() {
		return cellContent;
	}

	public void setCellContent(@Nullable Object cellContent) {
		this.cellContent = cellContent;
	}

	@Nullable
	public LNCellFormat getCellFormat() {
		return cellFormat;
	}

	public void setCellFormat(@Nullable LNCellFormat cellFormat) {
		this.cellFormat = cellFormat;
	}

	@Override
	public String toString() {
		return "LNCellInfo[" + currentRow + "," + currentColumn + ": " + cellContent + "]";
	}
}

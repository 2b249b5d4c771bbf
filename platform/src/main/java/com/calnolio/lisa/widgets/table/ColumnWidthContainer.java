package com.calnolio.lisa.widgets.table;

/**
 * A column and the width the user gave it.
 */
public final class ColumnWidthContainer {

	private final int column;
	private final int width;

	public ColumnWidthContainer(int column, int width) {
		this.column = column;
		this.width = width;
	}

	public int getColumn() {
		return column;
	}

	public int getWidth() {
		return width;
	}
}

package com.calnolio.lisa.widgets.table;

/**
 * A row and the height the user gave it.
 */
public final class RowHeightContainer {

	private final int row;
	private final int height;

	public RowHeightContainer(int row, int height) {
		this.row = row;
		this.height = height;
	}

	public int getRow() {
		return row;
	}

	public int getHeight() {
		return height;
	}
}

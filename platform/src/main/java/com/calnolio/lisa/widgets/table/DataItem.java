package com.calnolio.lisa.widgets.table;

import org.jetbrains.annotations.Nullable;

/**
 * A value entered into a table cell, to be written to the table model.
 */
public final class DataItem {

	private final int row;
	private final int column;
	private final Object value;

	public DataItem(int row, int column, @Nullable Object value) {
		this.row = row;
		this.column = column;
		this.value = value;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "DataItem[" + row + "," + column + "=" + value + "]";
	}
}

package com.calnolio.lisa.widgets.sheet;

/**
 * A row of a sheet, known by its position.
 */
public final class Row {

	private final int index;

	public Row(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Row && (((Row) o).index == index);
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public String toString() {
		return "Row " + index;
	}
}

package com.calnolio.lisa.widgets.sheet;

/**
 * A column of a sheet, known by its position.
 */
public final class Column {

	private final int index;

	public Column(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Column && (((Column) o).index == index);
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public String toString() {
		return "Column " + index;
	}
}

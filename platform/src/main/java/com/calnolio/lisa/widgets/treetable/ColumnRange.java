/*
 * Holds an inclusive range of columns, kept in order and compared by value, so equal ranges act as
 * one map or set key.
 */
package com.calnolio.lisa.widgets.treetable;

/**
 * The columns from first to last, both included.
 */
public final class ColumnRange {

	private final int firstColumn;
	private final int lastColumn;

	public ColumnRange(int firstColumn, int lastColumn) {
		// Swapped bounds are put in order: (5, 2) gives 2..5, so contains(3) holds either way.
		this.firstColumn = Math.min(firstColumn, lastColumn);
		this.lastColumn = Math.max(firstColumn, lastColumn);
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public int getLastColumn() {
		return lastColumn;
	}

	public boolean contains(int column) {
		return column >= firstColumn && column <= lastColumn;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ColumnRange && ((ColumnRange) obj).firstColumn == firstColumn && ((ColumnRange) obj).lastColumn == lastColumn;
	}

	@Override
	public int hashCode() {
		// Equal ranges give equal hashes, as equals needs.
		return firstColumn * 31 + lastColumn;
	}

	@Override
	public String toString() {
		return firstColumn + ".." + lastColumn;
	}
}

/*
 * Holds an unchangeable row and column pair, compared and hashed by both values so it can serve as
 * a map or set key.
 */
package com.calnolio.lisa.widgets.table;

/**
 * A cell of a table, by row and column index.
 */
public final class LNTableCell {

	private final int row;
	private final int column;

	public LNTableCell(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LNTableCell && ((LNTableCell) obj).row == row && ((LNTableCell) obj).column == column;
	}

	@Override
	public int hashCode() {
		// Row 2, column 3 hashes to 65; cells (0, 31) and (1, 0) both hash to 31, and equals tells
		// them apart.
		return row * 31 + column;
	}

	@Override
	public String toString() {
		return "[" + row + ", " + column + "]";
	}
}

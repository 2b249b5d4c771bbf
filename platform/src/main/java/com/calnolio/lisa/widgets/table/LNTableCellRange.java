package com.calnolio.lisa.widgets.table;

/**
 * A rectangle of cells, from the first to the last position (both included).
 */
public final class LNTableCellRange {

	private final LNTableCell firstPosition;
	private final LNTableCell lastPosition;

	public LNTableCellRange(LNTableCell cell) {
		this(cell, cell);
	}

	public LNTableCellRange(LNTableCell firstPosition, LNTableCell lastPosition) {
		this.firstPosition = new LNTableCell(Math.min(firstPosition.getRow(), lastPosition.getRow()),
				Math.min(firstPosition.getColumn(), lastPosition.getColumn()));
		this.lastPosition = new LNTableCell(Math.max(firstPosition.getRow(), lastPosition.getRow()),
				Math.max(firstPosition.getColumn(), lastPosition.getColumn()));
	}

	/** The top left cell. */
	public LNTableCell getFirstPosition() {
		return firstPosition;
	}

	/** The bottom right cell. */
	public LNTableCell getLastPosition() {
		return lastPosition;
	}

	public int getFirstRow() {
		return firstPosition.getRow();
	}

	public int getLastRow() {
		return lastPosition.getRow();
	}

	public int getFirstColumn() {
		return firstPosition.getColumn();
	}

	public int getLastColumn() {
		return lastPosition.getColumn();
	}

	/**
	 * The range split after the column: the part up to and including it and the part right of it;
	 * a range that ends at or before the column gives itself alone.
	 */
	public LNTableCellRange[] cutAfterColumn(int column) {
		if (getLastColumn() <= column) {
			return new LNTableCellRange[] {this};
		}
		if (getFirstColumn() > column) {
			return new LNTableCellRange[] {this};
		}
		return new LNTableCellRange[] {
				new LNTableCellRange(firstPosition, new LNTableCell(getLastRow(), column)),
				new LNTableCellRange(new LNTableCell(getFirstRow(), column + 1), lastPosition) };
	}

	public boolean contains(int row, int column) {
		return row >= firstPosition.getRow() && row <= lastPosition.getRow() && column >= firstPosition.getColumn()
				&& column <= lastPosition.getColumn();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LNTableCellRange && ((LNTableCellRange) obj).firstPosition.equals(firstPosition)
				&& ((LNTableCellRange) obj).lastPosition.equals(lastPosition);
	}

	@Override
	public int hashCode() {
		return firstPosition.hashCode() * 31 + lastPosition.hashCode();
	}
}

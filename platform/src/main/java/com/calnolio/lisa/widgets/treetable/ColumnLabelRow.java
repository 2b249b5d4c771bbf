package com.calnolio.lisa.widgets.treetable;

/**
 * A row of a tree table that shows column labels (e.g. repeated within the tree), known by the label row it shows.
 */
public class ColumnLabelRow {

	private final int row;

	public ColumnLabelRow(int row) {
		this.row = row;
	}

	/** The label row shown, from 0. */
	public int getRow() {
		return row;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ColumnLabelRow && ((ColumnLabelRow) o).row == row;
	}

	@Override
	public int hashCode() {
		return row;
	}

	@Override
	public String toString() {
		return "ColumnLabelRow " + row;
	}
}

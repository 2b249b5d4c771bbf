package com.calnolio.lisa.widgets.listeditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calnolio.lisa.widgets.table.LNTableCellRange;

/**
 * The selected cells of a list editor, as rectangles, with the focused cell. Rows at or past
 * the row count are the empty row where new rows are entered.
 */
public final class ListEditorSelection {

	private final List<LNTableCellRange> ranges;
	private final int focusedRow;
	private final int focusedColumn;
	private final int rowCount;

	/**
	 * @param rowCount the number of rows of the list (the empty row comes after them)
	 */
	public ListEditorSelection(List<LNTableCellRange> ranges, int focusedRow, int focusedColumn, int rowCount) {
		this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
		this.focusedRow = focusedRow;
		this.focusedColumn = focusedColumn;
		this.rowCount = rowCount;
	}

	/** -1 when nothing is focused. */
	public int getFocusedRow() {
		return focusedRow;
	}

	public int getFocusedColumn() {
		return focusedColumn;
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public LNTableCellRange getRangeAt(int index) {
		return ranges.get(index);
	}

	/** Whether any cell is selected. */
	public boolean isSelected() {
		return !ranges.isEmpty();
	}

	public boolean isSelected(int row, int column) {
		for (LNTableCellRange range : ranges) {
			if (range.contains(row, column)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSingleCellSelected() {
		return ranges.size() == 1 && ranges.get(0).getFirstPosition().equals(ranges.get(0).getLastPosition());
	}

	/**
	 * Whether the empty row (for new entries) is part of the selection; with no row chosen (e.g. once the list changed)
	 * the list rests on it, so row actions wait for a row.
	 */
	public boolean isEmptyRowSelected() {
		if (ranges.isEmpty()) {
			return true;
		}
		for (LNTableCellRange range : ranges) {
			if (range.getLastPosition().getRow() >= rowCount) {
				return true;
			}
		}
		return false;
	}

	/** Whether cells outside the list rows (header or the empty row) are selected. */
	public boolean isHeaderOrFooterSelected() {
		for (LNTableCellRange range : ranges) {
			if (range.getFirstPosition().getRow() < 0 || range.getLastPosition().getRow() >= rowCount) {
				return true;
			}
		}
		return false;
	}

	/** -1 when nothing is selected. */
	public int getFirstSelectedRow() {
		int first = Integer.MAX_VALUE;
		for (LNTableCellRange range : ranges) {
			first = Math.min(first, range.getFirstPosition().getRow());
		}
		return ranges.isEmpty() ? -1 : first;
	}

	public int getLastSelectedRow() {
		int last = -1;
		for (LNTableCellRange range : ranges) {
			last = Math.max(last, range.getLastPosition().getRow());
		}
		return last;
	}

	public int getFirstSelectedColumn() {
		int first = Integer.MAX_VALUE;
		for (LNTableCellRange range : ranges) {
			first = Math.min(first, range.getFirstPosition().getColumn());
		}
		return ranges.isEmpty() ? -1 : first;
	}

	public int getLastSelectedColumn() {
		int last = -1;
		for (LNTableCellRange range : ranges) {
			last = Math.max(last, range.getLastPosition().getColumn());
		}
		return last;
	}
}

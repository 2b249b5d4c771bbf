package com.calnolio.lisa.widgets.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The selected cells of a table, as rectangles, with the focused cell. Unchangeable.
 */
public final class LNTableSelection {

	/** Nothing selected. */
	public static final LNTableSelection EMPTY = new LNTableSelection(Collections.emptyList(), null, null, null);

	private final List<LNTableCellRange> ranges;
	private final LNTableCell focusedCell;
	private final LNTableCell keyboardTraverseCell;
	private final LNTableCell keyboardSelectCell;

	/** The one cell, focused. */
	public LNTableSelection(int row, int column) {
		this(new LNTableCell(row, column));
	}

	/** The one cell, focused. */
	public LNTableSelection(LNTableCell cell) {
		this(Collections.singletonList(new LNTableCellRange(cell)), cell, cell, cell);
	}

	public LNTableSelection(LNTableCellRange[] ranges, LNTableCell focusedCell, LNTableCell keyboardTraverseCell, LNTableCell keyboardSelectCell) {
		this(Arrays.asList(ranges), focusedCell, keyboardTraverseCell, keyboardSelectCell);
	}

	public LNTableSelection(List<LNTableCellRange> ranges, LNTableCell focusedCell, LNTableCell keyboardTraverseCell,
			LNTableCell keyboardSelectCell) {
		this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
		this.focusedCell = focusedCell;
		this.keyboardTraverseCell = keyboardTraverseCell;
		this.keyboardSelectCell = keyboardSelectCell;
	}

	/** The focused cell; null when nothing is selected. */
	public LNTableCell getFocusedCell() {
		return focusedCell;
	}

	public LNTableCell getVirtualKeyboardTraverseCell() {
		return keyboardTraverseCell;
	}

	public LNTableCell getVirtualKeyboardSelectCell() {
		return keyboardSelectCell;
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public LNTableCellRange getRangeAt(int index) {
		return ranges.get(index);
	}

	public boolean isEmpty() {
		return ranges.isEmpty();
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

	/** Whether the cell lies in one of the selected ranges. */
	public boolean contains(LNTableCell cell) {
		return cell != null && isSelected(cell.getRow(), cell.getColumn());
	}

	/** The same selection with another focused cell. */
	public LNTableSelection createClone(LNTableCell newFocusedCell) {
		return new LNTableSelection(ranges, newFocusedCell, keyboardTraverseCell, keyboardSelectCell);
	}

	public boolean isSingleRangeSelected() {
		return ranges.size() == 1;
	}

	public boolean isSingleCellSelected() {
		return ranges.size() == 1 && ranges.get(0).getFirstPosition().equals(ranges.get(0).getLastPosition());
	}

	/** The topmost selected row; -1 when nothing is selected. */
	public int getFirstSelectedRow() {
		int first = Integer.MAX_VALUE;
		for (LNTableCellRange range : ranges) {
			first = Math.min(first, range.getFirstPosition().getRow());
		}
		return ranges.isEmpty() ? -1 : first;
	}

	/** The leftmost selected column; -1 when nothing is selected. */
	public int getFirstSelectedColumn() {
		int first = Integer.MAX_VALUE;
		for (LNTableCellRange range : ranges) {
			first = Math.min(first, range.getFirstPosition().getColumn());
		}
		return ranges.isEmpty() ? -1 : first;
	}

	/** The rightmost selected column; -1 when nothing is selected. */
	public int getLastSelectedColumn() {
		int last = -1;
		for (LNTableCellRange range : ranges) {
			last = Math.max(last, range.getLastPosition().getColumn());
		}
		return last;
	}

	/** Goes through selected cells one by one. */
	public interface CellIterator extends java.util.Iterator<LNTableCell> {
	}

	/**
	 * The selected cells that exist in the table, range by range, row by row; a cell lying in several ranges comes
	 * once.
	 */
	public CellIterator selectedCellIterator(LNTable table) {
		LNTableModel model = table.getModel();
		int rowCount = model == null ? 0 : model.getRowCount();
		int columnCount = model == null ? 0 : model.getColumnCount();
		java.util.LinkedHashSet<LNTableCell> cells = new java.util.LinkedHashSet<>();
		for (LNTableCellRange range : ranges) {
			for (int row = range.getFirstRow(); row <= Math.min(range.getLastRow(), rowCount - 1); row++) {
				for (int column = range.getFirstColumn(); column <= Math.min(range.getLastColumn(), columnCount - 1); column++) {
					cells.add(new LNTableCell(row, column));
				}
			}
		}
		java.util.Iterator<LNTableCell> iterator = cells.iterator();
		return new CellIterator() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public LNTableCell next() {
				return iterator.next();
			}
		};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LNTableSelection && ((LNTableSelection) obj).ranges.equals(ranges)
				&& Objects.equals(((LNTableSelection) obj).focusedCell, focusedCell);
	}

	@Override
	public int hashCode() {
		return ranges.hashCode();
	}
}

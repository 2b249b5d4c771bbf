package com.calnolio.lisa.widgets.treetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * The selected cells of a tree table, as ranges of columns per row, with the focused cell.
 * Unchangeable.
 */
public final class LNTreeTableSelection {

	/** Nothing selected. */
	public static final LNTreeTableSelection EMPTY = new LNTreeTableSelection(new TreePathRange[0], null, null, null);

	private final List<TreePathRange> ranges;
	private final LNTreeTableCell focusedCell;
	private final LNTreeTableCell keyboardTraverseCell;
	private final LNTreeTableCell keyboardSelectCell;

	/** The one cell, focused. */
	public LNTreeTableSelection(LNTreeTableCell cell) {
		this(cell.getTreePath(), cell.getColumn());
	}

	/** The one cell, focused. */
	public LNTreeTableSelection(TreePath treePath, int column) {
		this(new TreePathRange[] { new TreePathRange(treePath, new ColumnRange(column, column)) },
				new LNTreeTableCell(treePath, column), new LNTreeTableCell(treePath, column), new LNTreeTableCell(treePath, column));
	}

	/**
	 * @param keyboardTraverseCell where keyboard movement starts from
	 * @param keyboardSelectCell   where a keyboard selection extends to
	 */
	public LNTreeTableSelection(TreePathRange[] ranges, LNTreeTableCell focusedCell, LNTreeTableCell keyboardTraverseCell,
			LNTreeTableCell keyboardSelectCell) {
		this.ranges = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(ranges)));
		this.focusedCell = focusedCell;
		this.keyboardTraverseCell = keyboardTraverseCell;
		this.keyboardSelectCell = keyboardSelectCell;
	}

	/** The focused cell; null when nothing is selected. */
	public LNTreeTableCell getFocusedCell() {
		return focusedCell;
	}

	public LNTreeTableCell getKeyboardTraverseCell() {
		return keyboardTraverseCell;
	}

	public LNTreeTableCell getKeyboardSelectCell() {
		return keyboardSelectCell;
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public TreePathRange getRangeAt(int index) {
		return ranges.get(index);
	}

	public List<TreePathRange> getRanges() {
		return ranges;
	}

	public boolean isEmpty() {
		return ranges.isEmpty();
	}

	/** The paths of the selected rows, each once, in selection order. */
	public TreePath[] getSelectedPathes() {
		List<TreePath> paths = new ArrayList<>();
		for (TreePathRange range : ranges) {
			if (!paths.contains(range.getTreePath())) {
				paths.add(range.getTreePath());
			}
		}
		return paths.toArray(new TreePath[0]);
	}

	/** The nodes of the selected rows, each once, in selection order. */
	public Object[] getSelectedNodes() {
		TreePath[] paths = getSelectedPathes();
		Object[] nodes = new Object[paths.length];
		for (int i = 0; i < paths.length; i++) {
			nodes[i] = paths[i].getLastPathComponent();
		}
		return nodes;
	}

	/** The selected columns, each once, ascending. */
	public int[] getSelectedColums() {
		java.util.TreeSet<Integer> columns = new java.util.TreeSet<>();
		for (TreePathRange range : ranges) {
			for (int c = range.getColumnRange().getFirstColumn(); c <= range.getColumnRange().getLastColumn(); c++) {
				columns.add(c);
			}
		}
		return columns.stream().mapToInt(Integer::intValue).toArray();
	}

	public RangeIterator rangeIterator() {
		return new RangeIterator(ranges.iterator());
	}

	/** Walks the ranges of a selection. */
	public static final class RangeIterator implements java.util.Iterator<TreePathRange> {

		private final java.util.Iterator<TreePathRange> delegate;

		private RangeIterator(java.util.Iterator<TreePathRange> delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public TreePathRange next() {
			return delegate.next();
		}
	}

	public boolean isSelected(TreePath path, int column) {
		for (TreePathRange range : ranges) {
			if (range.getTreePath().equals(path) && range.getColumnRange().contains(column)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LNTreeTableSelection && ((LNTreeTableSelection) obj).ranges.equals(ranges)
				&& java.util.Objects.equals(((LNTreeTableSelection) obj).focusedCell, focusedCell);
	}

	@Override
	public int hashCode() {
		return ranges.hashCode();
	}
}

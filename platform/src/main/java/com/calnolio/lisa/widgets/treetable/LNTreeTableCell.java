package com.calnolio.lisa.widgets.treetable;

import java.util.Objects;

import javax.swing.tree.TreePath;

/**
 * A cell of a tree table: the path of its row's node and its column.
 */
public final class LNTreeTableCell {

	private final TreePath treePath;
	private final int column;

	public LNTreeTableCell(TreePath treePath, int column) {
		this.treePath = treePath;
		this.column = column;
	}

	public TreePath getTreePath() {
		return treePath;
	}

	/** The node of the cell's row. */
	public Object getNode() {
		return treePath == null ? null : treePath.getLastPathComponent();
	}

	public int getColumn() {
		return column;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LNTreeTableCell && ((LNTreeTableCell) obj).column == column
				&& Objects.equals(((LNTreeTableCell) obj).treePath, treePath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(treePath, column);
	}

	@Override
	public String toString() {
		return treePath + "[" + column + "]";
	}
}

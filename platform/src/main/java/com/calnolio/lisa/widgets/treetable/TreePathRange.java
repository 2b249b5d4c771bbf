/*
 * Holds one tree path with a column range as an immutable value whose equality covers both parts.
 */
package com.calnolio.lisa.widgets.treetable;

import java.util.Objects;

import javax.swing.tree.TreePath;

/**
 * Selected columns of one row (node) of a tree table.
 */
public final class TreePathRange {

	private final TreePath treePath;
	private final ColumnRange columnRange;

	public TreePathRange(TreePath treePath, ColumnRange columnRange) {
		this.treePath = treePath;
		this.columnRange = columnRange;
	}

	public TreePath getTreePath() {
		return treePath;
	}

	public ColumnRange getColumnRange() {
		return columnRange;
	}

	/**
	 * Both fields are compared with Objects.equals, so two ranges with null paths or null column
	 * ranges still count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof TreePathRange && Objects.equals(((TreePathRange) obj).treePath, treePath)
				&& Objects.equals(((TreePathRange) obj).columnRange, columnRange);
	}

	/**
	 * Hashes the same two fields that equals compares, keeping equal ranges consistent in
	 * hash-based collections.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(treePath, columnRange);
	}
}

package com.calnolio.lisa.widgets.treetable;

/**
 * A value entered for a cell of a tree table: the node, the column and the value.
 */
public final class TreeDataItem {

	private final Object node;
	private final int column;
	private final Object value;

	public TreeDataItem(Object node, int column, Object value) {
		this.node = node;
		this.column = column;
		this.value = value;
	}

	public Object getNode() {
		return node;
	}

	public int getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}
}

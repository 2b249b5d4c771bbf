package com.calnolio.lisa.widgets.treetable;

/**
 * A node (row) of a tree table and the height the user gave it.
 */
public final class NodeHeightContainer {

	private final Object node;
	private final int height;

	public NodeHeightContainer(Object node, int height) {
		this.node = node;
		this.height = height;
	}

	public Object getNode() {
		return node;
	}

	public int getHeight() {
		return height;
	}
}

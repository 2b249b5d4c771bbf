package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import org.jetbrains.annotations.NotNull;

/**
 * A tree node that stands for another node at a second place in a tree (e.g. a link); it shows
 * the name, class and ID of the wrapped node.
 */
public class TreeDataNodeWrapper extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final TreeDataNode wrappedNode;

	public TreeDataNodeWrapper(@NotNull TreeDataNode wrappedNode) {
		super(wrappedNode);
		this.wrappedNode = wrappedNode;
	}

	@NotNull
	public TreeDataNode getWrappedNode() {
		return wrappedNode;
	}
}

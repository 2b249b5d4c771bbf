package com.calnolio.base.collection.tree;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a tree that can be read: its payload and its child nodes.
 *
 * @param <T> type of the payloads
 */
public interface RNode<T> {

	@NotNull
	T payload();

	/**
	 * Whether the node can have children (a leaf cannot).
	 */
	boolean isBranch();

	default boolean isLeaf() {
		return !isBranch();
	}

	/**
	 * The child nodes in order; empty for a leaf.
	 */
	@NotNull
	RList<? extends RNode<T>> rChildren();

	/**
	 * The descendants of this node, depth first with parents before their children.
	 */
	@NotNull
	default ObjectIterable<RNode<T>> descendants() {
		java.util.List<RNode<T>> nodes = new java.util.ArrayList<>();
		for (RNode<T> child : rChildren()) {
			nodes.add(child);
			child.descendants().forEach(nodes::add);
		}
		return nodes::iterator;
	}
}

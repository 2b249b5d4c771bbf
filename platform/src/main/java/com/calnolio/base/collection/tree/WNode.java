package com.calnolio.base.collection.tree;

import java.util.ArrayList;
import java.util.List;

import com.calnolio.base.collection.Update;
import com.calnolio.base.collection.iterate.ObjectIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a {@link WTree} that can be changed: a {@link WBranch} (which has children) or a
 * {@link WLeaf}. A node is in at most one place at a time: it is either the root of a tree, the
 * child of a branch, or detached. Nodes are equal only to themselves.
 *
 * @param <T> type of the payloads
 */
public abstract class WNode<T> implements RNode<T>, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private T payload;
	@Nullable
	WBranch<T> parent;
	/** Set while this node is the root of a tree. */
	@Nullable
	WTree<T> owner;

	WNode(@NotNull T payload) {
		this.payload = java.util.Objects.requireNonNull(payload, "payload");
	}

	@NotNull
	@Override
	public final T payload() {
		return payload;
	}

	/**
	 * This node as branch; throws {@link IllegalStateException} for a leaf.
	 */
	@NotNull
	public WBranch<T> asBranch() {
		throw new IllegalStateException("not a branch: " + payload);
	}

	public final boolean hasParent() {
		return parent != null;
	}

	/**
	 * The branch this node is a child of; throws {@link IllegalStateException} without one.
	 */
	@NotNull
	public final WBranch<T> parent() {
		if (parent == null) {
			throw new IllegalStateException("node has no parent: " + payload);
		}
		return parent;
	}

	/**
	 * The index of this node among the children of its parent.
	 */
	public final int indexInParent() {
		return parent().childIndexOf(this);
	}

	/**
	 * Removes this node (with its descendants) from its parent.
	 */
	public final void extractFromParent() {
		parent().removeChild(this);
	}

	/**
	 * Replaces the payload by the payload of the node the update returns for this node.
	 */
	public final void update(@NotNull Update<RNode<T>> update) {
		payload = java.util.Objects.requireNonNull(update.apply(this).payload(), "payload");
		fire(new TreeChangeEvent<>(TreeChangeEvent.Kind.UPDATED, parent, parent == null ? -1 : indexInParent(), this));
	}

	/**
	 * The descendants of this node, depth first with parents before their children.
	 */
	@NotNull
	public final ObjectIterable<WNode<T>> wDescendants() {
		List<WNode<T>> nodes = new ArrayList<>();
		RTree.collect(this, false, nodes);
		return TreeSupport.iterable(nodes);
	}

	/**
	 * This node followed by its descendants, depth first with parents before their children.
	 */
	@NotNull
	public final ObjectIterable<WNode<T>> wFollowedByDescendants() {
		List<WNode<T>> nodes = new ArrayList<>();
		RTree.collect(this, true, nodes);
		return TreeSupport.iterable(nodes);
	}

	/**
	 * The tree this node belongs to, or null if it is detached.
	 */
	@Nullable
	public final WTree<T> tree() {
		WNode<T> node = this;
		while (node.parent != null) {
			node = node.parent;
		}
		return node.owner;
	}

	final boolean isAncestorOf(@NotNull WNode<T> node) {
		for (WNode<T> n = node.parent; n != null; n = n.parent) {
			if (n == this) {
				return true;
			}
		}
		return false;
	}

	final void fire(@NotNull TreeChangeEvent<T> event) {
		WTree<T> tree = tree();
		if (tree != null) {
			tree.fire(event);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + payload + "]";
	}
}

/*
 * A tree node that can never have children. It reports itself as no branch, so isLeaf is true, and
 * asBranch throws.
 */
package com.calnolio.base.collection.tree;

import com.calnolio.base.collection.list.RList;

import org.jetbrains.annotations.NotNull;

/**
 * A node without children.
 *
 * @param <T> type of the payloads
 */
public final class WLeaf<T> extends WNode<T> {

	private WLeaf(@NotNull T payload) {
		super(payload);
	}

	@NotNull
	public static <T> WLeaf<T> of(@NotNull T payload) {
		return new WLeaf<>(payload);
	}

	@Override
	public boolean isBranch() {
		return false;
	}

	@NotNull
	@Override
	public RList<? extends RNode<T>> rChildren() {
		// Each call wraps a new empty immutable list.
		return TreeSupport.rList(java.util.List.of());
	}
}

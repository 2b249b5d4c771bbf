package com.calnolio.base.collection.tree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes one change of a tree.
 *
 * @param kind   what happened
 * @param parent the branch whose children changed (null for {@link Kind#RESET} and for updates of
 *               the root)
 * @param index  the index of the child in the parent (-1 where it does not apply)
 * @param node   the inserted, removed or updated node (the new root for a reset, null when the
 *               tree was emptied)
 * @param <T>    type of the payloads
 */
public record TreeChangeEvent<T>(@NotNull Kind kind, @Nullable RNode<T> parent, int index, @Nullable RNode<T> node) {

	public enum Kind {
		/** The whole content was replaced. */
		RESET,
		/** A node was inserted at the index of the parent. */
		INSERTED,
		/** A node was removed from the index of the parent. */
		REMOVED,
		/** The payload of a node changed. */
		UPDATED,
		/** The children of the parent were reordered. */
		REORDERED
	}
}

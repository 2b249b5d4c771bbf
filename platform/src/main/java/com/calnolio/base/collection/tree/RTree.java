package com.calnolio.base.collection.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.iterate.ObjectIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree that can be read and observed. Iterates the payloads depth first, parents before their
 * children.
 *
 * @param <T> type of the payloads
 */
public interface RTree<T> extends RCollection<T> {

	/**
	 * The root node, or null if the tree is empty.
	 */
	@Nullable
	RNode<T> rootOrNull();

	/**
	 * All nodes, depth first with parents before their children.
	 */
	@NotNull
	ObjectIterable<? extends RNode<T>> nodes();

	/**
	 * Registers a listener that is told about every change of the tree.
	 */
	void onTreeChanged(@NotNull Consumer<? super TreeChangeEvent<T>> listener);

	/**
	 * Removes a listener registered with {@link #onTreeChanged(Consumer)}.
	 */
	void removeTreeChangedListener(@NotNull Consumer<? super TreeChangeEvent<T>> listener);

	/**
	 * Whether a node with the given payload (by equals) is in the tree.
	 */
	default boolean contains(Object payload) {
		for (RNode<T> node : nodes()) {
			if (node.payload().equals(payload)) {
				return true;
			}
		}
		return false;
	}

	@Override
	default int size() {
		int size = 0;
		for (RNode<T> ignored : nodes()) {
			size++;
		}
		return size;
	}

	@Override
	default Iterator<T> iterator() {
		List<T> payloads = new ArrayList<>();
		for (RNode<T> node : nodes()) {
			payloads.add(node.payload());
		}
		return payloads.iterator();
	}

	/**
	 * Collects the node and its descendants depth first, parents before their children.
	 */
	static <T, N extends RNode<T>> void collect(@NotNull RNode<T> node, boolean includeNode, @NotNull List<N> into) {
		if (includeNode) {
			@SuppressWarnings("unchecked")
			N n = (N) node;
			into.add(n);
		}
		for (RNode<T> child : node.rChildren()) {
			collect(child, true, into);
		}
	}
}

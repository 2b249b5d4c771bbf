package com.calnolio.base.collection.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.calnolio.base.collection.iterate.ObjectIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree that can be changed. It has at most one root; nodes are found by their payload (equals).
 * Listeners registered with {@link #onTreeChanged(Consumer)} are told about every change.
 *
 * @param <T> type of the payloads
 */
public final class WTree<T> implements RTree<T>, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private WNode<T> root;
	/** The listeners stay where they were registered; a copy sent elsewhere starts without. */
	private transient List<Consumer<? super TreeChangeEvent<T>>> listeners = new CopyOnWriteArrayList<>();

	private WTree() {
	}

	/**
	 * An empty tree.
	 */
	@NotNull
	public static <T> WTree<T> of() {
		return new WTree<>();
	}

	/**
	 * A tree with the given root (taken from wherever it is).
	 */
	@NotNull
	public static <T> WTree<T> of(@NotNull WNode<T> root) {
		WTree<T> tree = new WTree<>();
		tree.reset(root);
		return tree;
	}

	/**
	 * Replaces the whole content by the given root node (taken from wherever it is).
	 */
	public void reset(@NotNull WNode<T> newRoot) {
		if (newRoot.parent != null) {
			newRoot.parent.removeChild(newRoot);
		}
		else if (newRoot.owner != null && newRoot.owner != this) {
			newRoot.owner.clear();
		}
		if (root != null && root != newRoot) {
			root.owner = null;
		}
		root = newRoot;
		newRoot.owner = this;
		fire(new TreeChangeEvent<>(TreeChangeEvent.Kind.RESET, null, -1, newRoot));
	}

	/**
	 * Empties the tree.
	 */
	public void clear() {
		detachRoot();
		fire(new TreeChangeEvent<>(TreeChangeEvent.Kind.RESET, null, -1, null));
	}

	void detachRoot() {
		if (root != null) {
			root.owner = null;
			root = null;
		}
	}

	private Object readResolve() {
		listeners = new CopyOnWriteArrayList<>();
		return this;
	}

	public boolean hasRoot() {
		return root != null;
	}

	/**
	 * The root; throws {@link NoSuchElementException} if the tree is empty.
	 */
	@NotNull
	public WNode<T> root() {
		if (root == null) {
			throw new NoSuchElementException("the tree is empty");
		}
		return root;
	}

	@Nullable
	@Override
	public WNode<T> rootOrNull() {
		return root;
	}

	/**
	 * The node with the given payload; throws {@link NoSuchElementException} if there is none.
	 */
	@NotNull
	public WNode<T> node(@NotNull Object payload) {
		WNode<T> node = nodeOrNull(payload);
		if (node == null) {
			throw new NoSuchElementException("no node with payload " + payload);
		}
		return node;
	}

	/**
	 * The node with the given payload, or null if there is none.
	 */
	@Nullable
	public WNode<T> nodeOrNull(@NotNull Object payload) {
		for (WNode<T> node : allNodes()) {
			if (node.payload().equals(payload)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public boolean contains(Object payload) {
		return payload != null && nodeOrNull(payload) != null;
	}

	/**
	 * All nodes, depth first with parents before their children.
	 */
	@NotNull
	public ObjectIterable<WNode<T>> wNodes() {
		return TreeSupport.iterable(allNodes());
	}

	@NotNull
	@Override
	public ObjectIterable<WNode<T>> nodes() {
		return wNodes();
	}

	@NotNull
	private List<WNode<T>> allNodes() {
		List<WNode<T>> nodes = new ArrayList<>();
		if (root != null) {
			RTree.collect(root, true, nodes);
		}
		return nodes;
	}

	@Override
	public void onTreeChanged(@NotNull Consumer<? super TreeChangeEvent<T>> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeTreeChangedListener(@NotNull Consumer<? super TreeChangeEvent<T>> listener) {
		listeners.remove(listener);
	}

	void fire(@NotNull TreeChangeEvent<T> event) {
		for (Consumer<? super TreeChangeEvent<T>> listener : listeners) {
			listener.accept(event);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (root != null) {
			append(sb, root, 0);
		}
		return sb.toString();
	}

	private static <T> void append(StringBuilder sb, RNode<T> node, int depth) {
		sb.append("  ".repeat(depth)).append(node.payload()).append('\n');
		for (RNode<T> child : node.rChildren()) {
			append(sb, child, depth + 1);
		}
	}
}

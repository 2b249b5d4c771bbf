package com.calnolio.fi_api.common.bindings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.calnolio.base.collection.Update;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.tree.RNode;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.TreeChangeEvent;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WLeaf;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filters a tree by the payloads of its nodes. Without an anonymizing update, a node the filter
 * rejects is hidden together with its descendants. With one, a rejected node stays in place (so
 * the structure below it stays visible) but shows the payload of the node the update returns.
 * The root is never hidden.
 *
 * @param <T> type of the payloads
 */
public final class TreeFilterModification<T> {

	@NotNull
	private final RTree<T> observed;
	@NotNull
	private final Predicate<? super T> filter;
	@Nullable
	private final Update<RNode<T>> anonymizer;

	public TreeFilterModification(@NotNull RTree<T> observed, @NotNull Predicate<? super T> filter) {
		this(observed, filter, null);
	}

	public TreeFilterModification(@NotNull RTree<T> observed, @NotNull Predicate<? super T> filter,
			@Nullable Update<RNode<T>> anonymizer) {
		this.observed = observed;
		this.filter = filter;
		this.anonymizer = anonymizer;
	}

	/**
	 * The filtered, live view of the source tree.
	 */
	@NotNull
	public RTree<T> apply(@NotNull RTree<T> source) {
		return new FilteredTree(source);
	}

	@NotNull
	RTree<T> observed() {
		return observed;
	}

	@Nullable
	private RNode<T> view(@NotNull RNode<T> node, boolean isRoot) {
		if (filter.test(node.payload())) {
			return new ViewNode(node, node.payload());
		}
		if (anonymizer != null) {
			return new ViewNode(node, anonymizer.apply(node).payload());
		}
		return isRoot ? new ViewNode(node, node.payload()) : null;
	}

	private final class ViewNode implements RNode<T> {

		private final RNode<T> source;
		private final T payload;

		ViewNode(RNode<T> source, T payload) {
			this.source = source;
			this.payload = payload;
		}

		@NotNull
		@Override
		public T payload() {
			return payload;
		}

		@Override
		public boolean isBranch() {
			return source.isBranch();
		}

		@NotNull
		@Override
		public RList<? extends RNode<T>> rChildren() {
			List<RNode<T>> children = new ArrayList<>();
			for (RNode<T> child : source.rChildren()) {
				RNode<T> view = view(child, false);
				if (view != null) {
					children.add(view);
				}
			}
			return new RList<RNode<T>>() {
				@Override
				public int size() {
					return children.size();
				}

				@Override
				public RNode<T> get(int index) {
					return children.get(index);
				}

				@Override
				public java.util.Iterator<RNode<T>> iterator() {
					return children.iterator();
				}
			};
		}
	}

	private final class FilteredTree implements RTree<T>, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final RTree<T> source;
		private final List<Consumer<? super TreeChangeEvent<T>>> listeners = new CopyOnWriteArrayList<>();
		private final Map<Consumer<? super TreeChangeEvent<T>>, Consumer<TreeChangeEvent<T>>> forwarders = new WeakHashMap<>();

		FilteredTree(RTree<T> source) {
			this.source = source;
		}

		@Nullable
		@Override
		public RNode<T> rootOrNull() {
			RNode<T> root = source.rootOrNull();
			return root == null ? null : view(root, true);
		}

		@NotNull
		@Override
		public ObjectIterable<? extends RNode<T>> nodes() {
			List<RNode<T>> nodes = new ArrayList<>();
			RNode<T> root = rootOrNull();
			if (root != null) {
				RTree.collect(root, true, nodes);
			}
			return nodes::iterator;
		}

		/** Sent (e.g. to the client) as a copy of the view; filter, source and listeners stay here. */
		private Object writeReplace() {
			RNode<T> root = rootOrNull();
			return root == null ? WTree.of() : WTree.of(copy(root));
		}

		private WNode<T> copy(RNode<T> node) {
			if (!node.isBranch()) {
				return WLeaf.of(node.payload());
			}
			WBranch<T> branch = WBranch.of(node.payload());
			for (RNode<T> child : node.rChildren()) {
				branch.wChildren().inject(copy(child));
			}
			return branch;
		}

		@Override
		public void onTreeChanged(@NotNull Consumer<? super TreeChangeEvent<T>> listener) {
			// changes of the source are passed on; the listener reads the filtered view
			Consumer<TreeChangeEvent<T>> forwarder = listener::accept;
			forwarders.put(listener, forwarder);
			listeners.add(listener);
			source.onTreeChanged(forwarder);
		}

		@Override
		public void removeTreeChangedListener(@NotNull Consumer<? super TreeChangeEvent<T>> listener) {
			listeners.remove(listener);
			Consumer<TreeChangeEvent<T>> forwarder = forwarders.remove(listener);
			if (forwarder != null) {
				source.removeTreeChangedListener(forwarder);
			}
		}
	}
}

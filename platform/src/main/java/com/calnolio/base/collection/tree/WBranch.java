package com.calnolio.base.collection.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.listset.WListSet;

import org.jetbrains.annotations.NotNull;

/**
 * A node that has (possibly no) children.
 *
 * @param <T> type of the payloads
 */
public final class WBranch<T> extends WNode<T> {

	private final List<WNode<T>> children = new ArrayList<>();
	private final Children childList = new Children();

	private WBranch(@NotNull T payload) {
		super(payload);
	}

	@NotNull
	public static <T> WBranch<T> of(@NotNull T payload) {
		return new WBranch<>(payload);
	}

	@Override
	public boolean isBranch() {
		return true;
	}

	@NotNull
	@Override
	public WBranch<T> asBranch() {
		return this;
	}

	/**
	 * The children, typed as the caller needs them. Only {@link WNode}s can be injected; a node
	 * that is elsewhere (in another branch or as root of a tree) is moved here.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public <C extends RNode<T>> WListSet<C> children() {
		return (WListSet<C>) (WListSet<?>) childList;
	}

	/**
	 * The children as {@link WNode}s.
	 */
	@NotNull
	public WListSet<WNode<T>> wChildren() {
		return childList;
	}

	@NotNull
	@Override
	public RList<? extends RNode<T>> rChildren() {
		return TreeSupport.rList(children);
	}

	int childIndexOf(@NotNull WNode<T> child) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == child) {
				return i;
			}
		}
		throw new IllegalStateException("not a child: " + child);
	}

	void removeChild(@NotNull WNode<T> child) {
		childList.extractAt(childIndexOf(child));
	}

	/**
	 * The children list; changes keep the parent links and tell the tree.
	 */
	private final class Children implements WListSet<WNode<T>>, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int size() {
			return children.size();
		}

		@Override
		public WNode<T> get(int index) {
			return children.get(index);
		}

		@Override
		public int indexOf(Object value) {
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i) == value) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void injectAt(int index, @NotNull WNode<T> node) {
			if (node == WBranch.this || node.isAncestorOf(WBranch.this)) {
				throw new IllegalArgumentException("a node cannot become its own descendant: " + node);
			}
			if (node.parent == WBranch.this) {
				throw new IllegalStateException("node already present: " + node);
			}
			if (index < 0 || index > children.size()) {
				throw new IndexOutOfBoundsException("index " + index + ", size " + children.size());
			}
			// a node is in one place only: take it from where it is
			if (node.parent != null) {
				node.parent.removeChild(node);
			}
			else if (node.owner != null) {
				node.owner.clear();
			}
			children.add(index, node);
			node.parent = WBranch.this;
			fire(new TreeChangeEvent<>(TreeChangeEvent.Kind.INSERTED, WBranch.this, index, node));
		}

		@Override
		public WNode<T> extractAt(int index) {
			WNode<T> node = children.remove(index);
			node.parent = null;
			fire(new TreeChangeEvent<>(TreeChangeEvent.Kind.REMOVED, WBranch.this, index, node));
			return node;
		}

		@Override
		public void order(@NotNull IIntList newIndices) {
			List<WNode<T>> reordered = WListSet.reorder(children, newIndices);
			children.clear();
			children.addAll(reordered);
			fire(new TreeChangeEvent<>(TreeChangeEvent.Kind.REORDERED, WBranch.this, -1, null));
		}

		@Override
		public Iterator<WNode<T>> iterator() {
			return Collections.unmodifiableList(new ArrayList<>(children)).iterator();
		}

		@Override
		public String toString() {
			return children.toString();
		}
	}
}

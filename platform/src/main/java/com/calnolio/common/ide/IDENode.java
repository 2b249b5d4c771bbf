package com.calnolio.common.ide;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.nodes.structure.ProjectNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a program's node tree, known by its key; C is the type of its children.
 */
public class IDENode<C extends IDENode<?>> {

	private final DashboardDataKey key;
	@Nullable
	private IDENode<?> parent;
	private final List<C> children = new ArrayList<>();

	public IDENode(@NotNull DashboardDataKey key) {
		this.key = Objects.requireNonNull(key);
	}

	@NotNull
	public DashboardDataKey getKey() {
		return key;
	}

	@Nullable
	public IDENode<?> getParent() {
		return parent;
	}

	@NotNull
	public List<C> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public void addChild(@NotNull C child) {
		IDENode<?> node = child;
		if (node.parent != null) {
			throw new IllegalStateException(child + " already has a parent");
		}
		node.parent = this;
		children.add(child);
	}

	/** The project the node belongs to (the root of its tree); null where it is in none. */
	@Nullable
	public ProjectNode getProjectNode() {
		IDENode<?> node = this;
		while (node.parent != null) {
			node = node.parent;
		}
		return node instanceof ProjectNode ? (ProjectNode) node : null;
	}

	/** The nodes of the tree below and including the root, depth first, parents before their children. */
	@NotNull
	public static Iterator<IDENode<?>> getTreeIterator(@NotNull IDENode<?> root) {
		Deque<IDENode<?>> pending = new ArrayDeque<>();
		pending.push(root);
		return new Iterator<IDENode<?>>() {
			@Override
			public boolean hasNext() {
				return !pending.isEmpty();
			}

			@Override
			public IDENode<?> next() {
				if (pending.isEmpty()) {
					throw new NoSuchElementException();
				}
				IDENode<?> node = pending.pop();
				for (int i = node.children.size() - 1; i >= 0; i--) {
					pending.push(node.children.get(i));
				}
				return node;
			}
		};
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + key + "]";
	}
}

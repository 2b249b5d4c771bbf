package com.calnolio.identifiable.shared.datamodel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An identifiable view placed in a tree: it knows its parent and its ordered children, and
 * whether it carries tasks.
 */
public class TreeDataNode extends IdentifiableView {

	private static final long serialVersionUID = 1L;

	@Nullable
	private TreeDataNode parent;
	private List<TreeDataNode> children = new ArrayList<>();
	private TaskableComponentConfiguration taskableComponentConfiguration;
	/** Whether the children are shown in alphabetical order; a model that keeps an order of its own says no. */
	private boolean sortChildren = true;
	/** The type of the server node this node shows; null when it isn't known. */
	@Nullable
	private ln.modeling.node.NodeID nodeID;

	public TreeDataNode(NameData nameData, String delegateClass) {
		this(0L, nameData, delegateClass, URIPath.NIL);
	}

	public TreeDataNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath) {
		this(objectID, nameData, delegateClass, TaskableComponentConfiguration.createNonTaskable(), uriPath);
	}

	public TreeDataNode(long objectID, NameData nameData, String delegateClass,
			@NotNull TaskableComponentConfiguration taskableComponentConfiguration, URIPath uriPath) {
		super(objectID, nameData, delegateClass, uriPath);
		this.taskableComponentConfiguration = taskableComponentConfiguration;
	}

	/**
	 * Copies the given node's own values (not its parent or children).
	 */
	protected TreeDataNode(@NotNull TreeDataNode original) {
		this(original.getObjectID(), original.getNameData(), original.getDelegateClass(),
				original.taskableComponentConfiguration, original.getUriPath());
		copyNodeValuesFrom(original);
	}

	private void copyNodeValuesFrom(TreeDataNode original) {
		copyDisplayFrom(original);
		this.sortChildren = original.sortChildren;
		this.nodeID = original.nodeID;
	}

	@Nullable
	public ln.modeling.node.NodeID getNodeID() {
		return nodeID;
	}

	public void setNodeID(@Nullable ln.modeling.node.NodeID nodeID) {
		this.nodeID = nodeID;
	}

	public TaskableComponentConfiguration getTaskableComponentConfiguration() {
		return taskableComponentConfiguration;
	}

	public boolean isTaskable() {
		return taskableComponentConfiguration.isTaskable();
	}

	public boolean sortChildren() {
		return sortChildren;
	}

	public void setSortChildren(boolean sortChildren) {
		this.sortChildren = sortChildren;
	}

	@Nullable
	public TreeDataNode getParent() {
		return parent;
	}

	public void setParent(@Nullable TreeDataNode parent) {
		this.parent = parent;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * The live child list.
	 */
	@NotNull
	public List<TreeDataNode> getChildren() {
		return children;
	}

	/**
	 * Replaces all children; each new child gets this node as parent.
	 */
	public void setChildren(@Nullable List<? extends TreeDataNode> newChildren) {
		List<TreeDataNode> copy = newChildren == null ? new ArrayList<>() : new ArrayList<>(newChildren);
		removeAllChildren();
		for (TreeDataNode child : copy) {
			addChild(child);
		}
	}

	public void addChild(@NotNull TreeDataNode child) {
		addChild(children.size(), child);
	}

	public void addChild(int index, @NotNull TreeDataNode child) {
		children.add(index, child);
		child.setParent(this);
	}

	public boolean removeChild(@NotNull TreeDataNode child) {
		boolean removed = children.remove(child);
		if (removed && child.getParent() == this) {
			child.setParent(null);
		}
		return removed;
	}

	public void removeAllChildren() {
		for (TreeDataNode child : children) {
			if (child.getParent() == this) {
				child.setParent(null);
			}
		}
		children.clear();
	}

	public int getChildCount() {
		return children.size();
	}

	public TreeDataNode getChild(int index) {
		return children.get(index);
	}

	public int getIndexOfChild(TreeDataNode child) {
		return children.indexOf(child);
	}

	public boolean containsChild(TreeDataNode child) {
		return children.contains(child);
	}

	/**
	 * The direct child with the given object ID, or null.
	 */
	@Nullable
	public TreeDataNode getChildForObjectID(long objectID) {
		for (TreeDataNode child : children) {
			if (child.getObjectID() == objectID) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The nodes from the root down to this node.
	 */
	@NotNull
	public TreeDataNode[] getPathToRoot() {
		List<TreeDataNode> path = new ArrayList<>();
		for (TreeDataNode node = this; node != null; node = node.getParent()) {
			path.add(node);
		}
		Collections.reverse(path);
		return path.toArray(new TreeDataNode[0]);
	}

	/**
	 * The first node in this subtree (depth first, this node included) with the given object ID,
	 * or null.
	 */
	@Nullable
	public TreeDataNode searchFirstRepresentant(long objectID) {
		Iterator<TreeDataNode> it = createTreeIterator(this);
		while (it.hasNext()) {
			TreeDataNode node = it.next();
			if (node.getObjectID() == objectID) {
				return node;
			}
		}
		return null;
	}

	/** The first node in this subtree (depth first, this node included) with the given URI path, or null. */
	@Nullable
	public TreeDataNode searchFirstRepresentant(@Nullable URIPath uriPath) {
		if (uriPath == null || uriPath.isNIL()) {
			return null;
		}
		Iterator<TreeDataNode> it = createTreeIterator(this);
		while (it.hasNext()) {
			TreeDataNode node = it.next();
			if (uriPath.equals(node.getUriPath())) {
				return node;
			}
		}
		return null;
	}

	@NotNull
	public TreeDataNode searchFirstRepresentantThrowIllegalStateException(long objectID) {
		TreeDataNode node = searchFirstRepresentant(objectID);
		if (node == null) {
			throw new IllegalStateException("no node for OID " + objectID + " below " + getObjectID());
		}
		return node;
	}

	/**
	 * Follows a path of object IDs that starts with this node's own ID; null where it breaks off.
	 */
	@Nullable
	public TreeDataNode searchForNode(@NotNull List<Long> objectIDPath) {
		if (objectIDPath.isEmpty() || objectIDPath.get(0) != getObjectID()) {
			return null;
		}
		TreeDataNode node = this;
		for (int i = 1; i < objectIDPath.size() && node != null; i++) {
			node = node.getChildForObjectID(objectIDPath.get(i));
		}
		return node;
	}

	/**
	 * A copy of this node's own values without parent and children.
	 */
	public TreeDataNode stripToTreeDataNode() {
		return new TreeDataNode(this);
	}

	@Override
	public IdentifiableView strip() {
		return stripToTreeDataNode();
	}

	@Override
	public void updateBy(Updatable updatable) {
		super.updateBy(updatable);
		if (updatable instanceof TreeDataNode) {
			TreeDataNode other = (TreeDataNode) updatable;
			this.taskableComponentConfiguration = other.taskableComponentConfiguration;
			this.sortChildren = other.sortChildren;
		}
	}

	/**
	 * A copy whose children are copies as well; the copy has no parent.
	 */
	@Override
	public Object clone() {
		TreeDataNode copy = (TreeDataNode) super.clone();
		copy.parent = null;
		copy.children = new ArrayList<>();
		for (TreeDataNode child : children) {
			copy.addChild((TreeDataNode) child.clone());
		}
		return copy;
	}

	/**
	 * Iterates the given node and all nodes below it, depth first, parents before children.
	 */
	@NotNull
	public static Iterator<TreeDataNode> createTreeIterator(@NotNull TreeDataNode root) {
		return new SubtreeIterator(Collections.singletonList(root));
	}

	/**
	 * Iterates all nodes below the given node (not the node itself), depth first, parents before
	 * children.
	 */
	public static class ChildIterator extends SubtreeIterator {

		public ChildIterator(@NotNull TreeDataNode parent) {
			super(parent.getChildren());
		}
	}

	private static class SubtreeIterator implements Iterator<TreeDataNode> {

		private final Deque<TreeDataNode> pending = new ArrayDeque<>();

		SubtreeIterator(List<? extends TreeDataNode> start) {
			for (int i = start.size() - 1; i >= 0; i--) {
				pending.push(start.get(i));
			}
		}

		@Override
		public boolean hasNext() {
			return !pending.isEmpty();
		}

		@Override
		public TreeDataNode next() {
			if (pending.isEmpty()) {
				throw new NoSuchElementException();
			}
			TreeDataNode node = pending.pop();
			List<TreeDataNode> nodeChildren = node.getChildren();
			for (int i = nodeChildren.size() - 1; i >= 0; i--) {
				pending.push(nodeChildren.get(i));
			}
			return node;
		}
	}
}

package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.identifier.OID;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data model holding a tree of nodes. Nodes are addressed by the object ID path from the root;
 * adding, removing and changing a node gives events of the action types below.
 */
public class TreeDataModel extends AbstractDataModel implements ln.base_util.Tree<TreeDataNode> {

	private static final long serialVersionUID = 1L;

	public static final byte NODE_ADDED = 11;
	public static final byte NODE_REMOVED = 12;
	public static final byte NODE_CHANGED = 13;

	@NotNull
	private TreeDataNode root;

	/** The object ID of the model object the tree shows; -1 where it shows none. */
	private final long ownerOID;

	public TreeDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, @NotNull TreeDataNode root) {
		this(dataModelGeneratorParameter, root, -1L);
	}

	public TreeDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, @NotNull TreeDataNode root, long ownerOID) {
		super(dataModelGeneratorParameter);
		this.root = root;
		this.ownerOID = ownerOID;
	}

	public long getOwnerOID() {
		return ownerOID;
	}

	@NotNull
	@Override
	public TreeDataNode getRoot() {
		return root;
	}

	@Override
	public Iterator<TreeDataNode> getChildren(TreeDataNode node) {
		return node.getChildren().iterator();
	}

	protected void setRoot(@NotNull TreeDataNode root) {
		this.root = root;
	}

	/**
	 * The first node in the tree with the given object ID, or null.
	 */
	@Nullable
	public TreeDataNode getTreeDataNodeForOID(long objectID) {
		return root.searchFirstRepresentant(objectID);
	}

	/**
	 * The first node in the tree with the given URI path, or null.
	 */
	@Nullable
	public TreeDataNode getTreeDataNodeForURIPath(URIPath uriPath) {
		Iterator<TreeDataNode> it = TreeDataNode.createTreeIterator(root);
		while (it.hasNext()) {
			TreeDataNode node = it.next();
			if (Objects.equals(node.getUriPath(), uriPath)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * The node at the given object ID path (starting with the root's ID), or null.
	 */
	@Nullable
	public TreeDataNode getTreeDataNode(@NotNull List<Long> path) {
		return root.searchForNode(path);
	}

	/** The object ID the model stands for: that of the model object it shows, else that of its root. */
	public long getObjectID() {
		return ownerOID != -1L ? ownerOID : getRoot().getObjectID();
	}

	/** The model this one shows the nodes of; a plain model shows its own. */
	public TreeDataModel getDelegate() {
		return this;
	}

	/**
	 * The node a data key stands for: an {@link OID} or a {@link URIPath}; null for no match or
	 * another kind of key.
	 */
	@Nullable
	public TreeDataNode getTreeDataNode(@Nullable Data key) {
		if (key instanceof OID) {
			return getTreeDataNodeForOID(((OID) key).longValue());
		}
		if (key instanceof URIPath) {
			return getTreeDataNodeForURIPath((URIPath) key);
		}
		return null;
	}

	/** The first node (depth first from the root) the filter accepts; null if none does. */
	@Nullable
	public TreeDataNode getTreeDataNode(@NotNull java.util.function.Predicate<TreeDataNode> filter) {
		TreeDataNode root = getRoot();
		if (root == null) {
			return null;
		}
		java.util.ArrayDeque<TreeDataNode> stack = new java.util.ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			TreeDataNode node = stack.pop();
			if (filter.test(node)) {
				return node;
			}
			List<TreeDataNode> children = node.getChildren();
			for (int i = children.size() - 1; i >= 0; i--) {
				stack.push(children.get(i));
			}
		}
		return null;
	}

	/**
	 * The object ID path from the root to the given node.
	 */
	@NotNull
	public static List<Long> getObjectIDPath(@NotNull TreeDataNode node) {
		List<Long> path = new ArrayList<>();
		for (TreeDataNode n : node.getPathToRoot()) {
			path.add(n.getObjectID());
		}
		return path;
	}

	public TreeDataModelEvent addNode(@NotNull List<Long> pathToParent, int index, @NotNull TreeDataNode node) {
		TreeDataNode parent = requireNode(pathToParent);
		int position = index < 0 || index > parent.getChildCount() ? parent.getChildCount() : index;
		parent.addChild(position, node);
		return new TreeDataModelEvent(getDataModelGeneratorParameter(), NODE_ADDED, pathToParent, position, node);
	}

	public TreeDataModelEvent removeNode(@NotNull List<Long> pathToParent, long objectID) {
		TreeDataNode parent = requireNode(pathToParent);
		TreeDataNode node = parent.getChildForObjectID(objectID);
		if (node == null) {
			throw new IllegalArgumentException("no child " + objectID + " below " + pathToParent);
		}
		int index = parent.getIndexOfChild(node);
		parent.removeChild(node);
		return new TreeDataModelEvent(getDataModelGeneratorParameter(), NODE_REMOVED, pathToParent, index, node);
	}

	/**
	 * Updates the node at the given path in place with the given values.
	 */
	public TreeDataModelEvent changeNode(@NotNull List<Long> path, @NotNull TreeDataNode newValues) {
		TreeDataNode node = requireNode(path);
		node.updateBy(newValues);
		TreeDataNode parent = node.getParent();
		List<Long> pathToParent = path.subList(0, path.size() - 1);
		return new TreeDataModelEvent(getDataModelGeneratorParameter(), NODE_CHANGED, new ArrayList<>(pathToParent),
				parent == null ? -1 : parent.getIndexOfChild(node), node);
	}

	private TreeDataNode requireNode(List<Long> path) {
		TreeDataNode node = getTreeDataNode(path);
		if (node == null) {
			throw new IllegalArgumentException("no node at " + path);
		}
		return node;
	}

	/**
	 * A tree model outside the server's generators, e.g. for a view built on the client.
	 */
	public static class WithoutListener extends TreeDataModel {

		private static final long serialVersionUID = 1L;

		public WithoutListener(@NotNull TreeDataNode root) {
			super(new DataModelGeneratorParameter(), root);
		}
	}
}

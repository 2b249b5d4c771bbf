package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Helper class to determine the visibility of the audit-trail tree
 * and supporting the construction of the model update operations necessary
 * for displaying updates on the audit-trail tree.
 */
class VisibilityIndex {

	/**
	 * Maps a parent-object-oid to the list of children belonging to that parent.
	 */
	private final Map<Long, List<HideNodeInfo>> childrenByParent = new HashMap<>();

	/**
	 * Maps a node's oid to its position in its parent's list of children.
	 */
	private final Map<Long, Integer> visibleIndexByOid = new HashMap<>();

	/**
	 * Keeps only delegate children whose stored entry is visible. Every child must already be
	 * indexed under this parent, or unboxing its missing position fails.
	 */
	List<TreeDataNode> getVisibleChildren(long parentObjectId, List<TreeDataNode> delegateChildren) {
		List<HideNodeInfo> children = childrenByParent.get(parentObjectId);
		return delegateChildren.stream()
				.filter(v -> children.get(visibleIndexByOid.get(v.getObjectID())).visible)
				.collect(Collectors.toList());
	}

	/**
	 * Returns the index in all visible nodes in the client model corresponding to the server node's index.
	 * @param parentObjectId	The object-oid of the parent node.
	 * @param childOid			The object-oid of the child node.
	 * @return					The index of the nodes visible in the client model.
	 */
	int getVisibleIndex(long parentObjectId, long childOid) {
		// The value is the number of visible siblings before the child. For siblings visible,
		// hidden, visible, child, it is 2.
		List<HideNodeInfo> children = childrenByParent.get(parentObjectId);
		return children.get(visibleIndexByOid.get(childOid)).visibleIndex;
	}

	/**
	 * When a sort operation occurs, the indices of the nodes changes accordingly, this method determines the new
	 * indices corresponding to those on the client model.
	 * @param objectOid		The object-oid of the parent of the node.
	 * @param objects       The list of children nodes as computed by the server (sorted).
	 */
	void sortChildren(List<TreeDataNode> objects, long objectOid) {
		int visibleIndex = 0;
		// assign each child its new position and visible index in the sorted order,
		// then re-sort the stored entries by their new positions
		List<HideNodeInfo> children = childrenByParent.get(objectOid);
		for (int i = 0; i < objects.size(); i++) {
			long objectOid0 = objects.get(i).getObjectID();
			// The entry is looked up by its old position before that is overwritten. The list is
			// reordered only after the loop, so old positions still index into it. Example: new
			// order hidden B, visible A, C gives A 0 and C 1.
			HideNodeInfo indEntry = children.get(visibleIndexByOid.get(objectOid0));
			indEntry.visibleIndex = visibleIndex;
			visibleIndexByOid.put(indEntry.treeNodeOid, i);
			if (indEntry.visible) {
				visibleIndex++;
			}
		}
		children.sort(Comparator.comparingInt(v -> visibleIndexByOid.get(v.treeNodeOid)));
	}

	/**
	 * Builds the {@link VisibilityIndex}.
	 *
	 * @param list  The root nodes of the trees.
	 */
	void buildIndex(List<TreeDataNode> list, Function<TreeDataNode, Boolean> visibilityF) {
		// Siblings are visited in order, so each index equals the current size of the parent's
		// list and the add appends. Nodes without a parent, such as the root, get no entry in any
		// child list.
		Queue<QueueEntry> queue = new ArrayDeque<>(); // BFS the tree
		for (int i = 0; i < list.size(); i++) {
			TreeDataNode node = list.get(i);
			queue.add(new QueueEntry(node.getParent(), node, i));
		}

		while (!queue.isEmpty()) {
			QueueEntry queueEntry = queue.poll();
			if (queueEntry.parent != null) {
				boolean visible = visibilityF.apply(queueEntry.node);
				List<HideNodeInfo> children = childrenByParent.computeIfAbsent(queueEntry.parent.getObjectID(),
						k -> new ArrayList<>());
				HideNodeInfo prev = queueEntry.index > 0 ? children.get(queueEntry.index - 1) : null;
				// A visible previous sibling at visible index 2 gives 3, a hidden one at 2 gives
				// 2, and the first child gets 0.
				int visibleInd = prev != null ? prev.visible ? prev.visibleIndex + 1 : prev.visibleIndex : 0;
				children.add(queueEntry.index, new HideNodeInfo(visibleInd, visible, queueEntry.node.getObjectID()));
			}
			childrenByParent.computeIfAbsent(queueEntry.node.getObjectID(), k -> new ArrayList<>());
			// putIfAbsent keeps a position already recorded for this oid. Oids must be unique
			// across the whole tree, as both maps are keyed by oid alone.
			visibleIndexByOid.putIfAbsent(queueEntry.node.getObjectID(), queueEntry.index);
			List<TreeDataNode> children = queueEntry.node.getChildren();
			for (int i = 0; i < children.size(); i++) {
				queue.add(new QueueEntry(queueEntry.node, children.get(i), i));
			}
		}
	}

	/**
	 * Shifts the visible indices of all nodes behind position 'from' by 'val'.
	 * @param parentObjectId	The object-oid of the parent of the node.
	 * @param from				The position from which to shift all elements.
	 * @param val				The amount of elements to shift.
	 */
	void shiftVisibleIndices(long parentObjectId, int from, int val) {
		List<HideNodeInfo> children = childrenByParent.get(parentObjectId);
		int size = children.size();
		// Covers positions from 'from' to the end; a start at or past the size changes nothing.
		for (int i = from; i < size; i++) {
			children.get(i).visibleIndex = children.get(i).visibleIndex + val;
		}
	}

	/**
	 * Inserts a new index at position index. The new node takes the visible index of the node currently at that
	 * position. If the node is appended at the end of the list, the index follows the previous sibling, or is 0
	 * if there is none.
	 * @param parentObjectId	The object-oid of the parent of the node.
	 * @param newObject			The node to be inserted.
	 * @param visibilityF		The visibility function.
	 * @param index				The position in which the object is inserted.
	 */
	void insertNode(long parentObjectId, TreeDataNode newObject, Function<TreeDataNode, Boolean> visibilityF, int index) {
		final int visibleIndex;
		List<HideNodeInfo> children = childrenByParent.get(parentObjectId);
		if (index == children.size()) {
			if (index == 0) {
				visibleIndex = 0;
			} else {
				HideNodeInfo prev = children.get(index - 1);
				visibleIndex = prev.visible ? prev.visibleIndex + 1 : prev.visibleIndex;
			}
		} else {
			// Entries after the new one keep their visible indices; shifting them is left to the
			// caller.
			visibleIndex = children.get(index).visibleIndex;
		}
		boolean visible = visibilityF.apply(newObject);
		HideNodeInfo hideNodeInfo = new HideNodeInfo(visibleIndex, visible, newObject.getObjectID());
		children.add(index, hideNodeInfo);
		// The subtree is indexed after the entry is in place. putIfAbsent keeps the child list
		// that buildIndex may already have created for the new node.
		buildIndex(newObject.getChildren(), visibilityF);
		childrenByParent.putIfAbsent(newObject.getObjectID(), new ArrayList<>());
		visibleIndexByOid.put(newObject.getObjectID(), index);
		int i = index;
		for (HideNodeInfo child : children.subList(Math.min(index + 1, children.size()), children.size())) {
			visibleIndexByOid.put(child.treeNodeOid, ++i);
		}
	}

	/**
	 *  Returns {@code true} if node is visible.
	 * @param objectOid     The object-oid of the parent of the node.
	 * @param nodeOid       The target node oid.
	 */
	boolean isVisible(long objectOid, long nodeOid) {
		List<HideNodeInfo> children = childrenByParent.get(objectOid);
		return children.get(visibleIndexByOid.get(nodeOid)).visible;
	}

	/**
	 * Retrieves the position of a node.
	 * @param objectOid The object-oid of the node.
	 * @return			The position of the node in its parent's list of children.
	 */
	int getPosition(long objectOid) {
		return visibleIndexByOid.get(objectOid);
	}

	/**
	 * Removes a node together with all of its descendants from the index and shifts the positions
	 * of the following siblings.
	 * @param objectOid		The object-oid of the parent of the node.
	 * @param nodeOid		The object-oid of the node to be removed.
	 */
	void removeNode(long objectOid, long nodeOid) {
		List<HideNodeInfo> children = childrenByParent.get(objectOid);
		int position = visibleIndexByOid.get(nodeOid);
		children.remove(position);
		// Every indexed node has a child list, possibly empty. Descendants are dropped from both
		// maps breadth-first.
		Queue<HideNodeInfo> queue = new ArrayDeque<>(childrenByParent.get(nodeOid));
		while (!queue.isEmpty()) {
			HideNodeInfo nodeInfo = queue.poll();
			queue.addAll(childrenByParent.get(nodeInfo.treeNodeOid));
			childrenByParent.remove(nodeInfo.treeNodeOid);
			visibleIndexByOid.remove(nodeInfo.treeNodeOid);
		}
		childrenByParent.remove(nodeOid);
		visibleIndexByOid.remove(nodeOid);
		// Following siblings move up one position. Visible indices are not adjusted here; that is
		// left to the caller.
		for (HideNodeInfo child : children.subList(Math.min(position, children.size()), children.size())) {
			visibleIndexByOid.put(child.treeNodeOid, visibleIndexByOid.get(child.treeNodeOid) - 1);
		}
	}

	/**
	 * Makes the node with visibility 'visible'.
	 * @param parent	The parent-object of the edited node.
	 * @param objectOid	The oid of the edited node.
	 * @param visible	The visibility to be set.
	 */
	void setVisible(Long parent, long objectOid, boolean visible) {
		Integer index = visibleIndexByOid.get(objectOid);
		List<HideNodeInfo> children = childrenByParent.get(parent);
		boolean wasVisible = children.get(index).visible;
		children.get(index).visible = visible;
		// Hiding the entry at position 1 lowers the visible index of positions 2 onward by one,
		// and showing it raises them.
		if (wasVisible != visible) {
			shiftVisibleIndices(parent, index + 1, visible ? 1 : -1);
		}
	}

	/**
	 * Visibility of a node and its index among the visible children of its parent.
	 */
	private static class HideNodeInfo {
		private int visibleIndex;
		private boolean visible;
		private final long treeNodeOid;

		private HideNodeInfo(int visibleIndex, boolean visible, long treeNodeOid) {
			this.visibleIndex = visibleIndex;
			this.visible = visible;
			this.treeNodeOid = treeNodeOid;
		}

		@Override
		public String toString() {
			return "HideNodeInfo{" +
					"visibleIndex=" + visibleIndex +
					", isVisible=" + visible +
					", treeNodeOID=" + treeNodeOid + '}';
		}
	}

	/**
	 * A node to be visited, together with its parent and its position among the parent's children.
	 */
	private static class QueueEntry implements Serializable {
		private final TreeDataNode parent;
		private final TreeDataNode node;
        private final int index;

		private QueueEntry(TreeDataNode parent, TreeDataNode node, int index) {
			this.parent = parent;
            this.node = node;
            this.index = index;
		}
	}
}

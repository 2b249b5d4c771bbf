package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates of a folder tree data model: insert, remove, edit and sort of children, each addressed
 * by the object ID path from the root.
 */
public class FolderElementDataModelUpdate extends AbstractDataModelUpdate {

	private static final long serialVersionUID = 1L;

	public static final byte INSERT_CHILD = TreeDataModel.NODE_ADDED;
	public static final byte REMOVE_CHILD = TreeDataModel.NODE_REMOVED;
	public static final byte EDIT_CHILD = TreeDataModel.NODE_CHANGED;
	public static final byte SORT_CHILDREN = 15;

	public FolderElementDataModelUpdate(DataModelGeneratorParameter dataModelKey) {
		super(dataModelKey);
	}

	/**
	 * One tree change. For an edit, pathToParent ends with the edited node itself; for a sort, it
	 * ends with the node whose children are sorted.
	 */
	public static class Operation implements UpdateOperation {

		private static final long serialVersionUID = 1L;

		public final byte actionType;
		public final List<Long> pathToParent;
		public final int index;
		public final TreeDataNode delegateNode;
		public final long parentObjectID;
		public final long removedChildOID;

		Operation(byte actionType, List<Long> pathToParent, int index, TreeDataNode delegateNode,
				long parentObjectID, long removedChildOID) {
			this.actionType = actionType;
			this.pathToParent = new ArrayList<>(pathToParent);
			this.index = index;
			this.delegateNode = delegateNode;
			this.parentObjectID = parentObjectID;
			this.removedChildOID = removedChildOID;
		}

		/**
		 * The change as an event; none where the tree doesn't hold the addressed node (e.g. a folder its generator
		 * leaves out for want of a licence), as nothing of it is shown.
		 */
		@Override
		public DataModelEvent update(DataModel dataModel) {
			TreeDataModel model = (TreeDataModel) dataModel;
			if (model.getTreeDataNode(pathToParent) == null) {
				return null;
			}
			switch (actionType) {
				case INSERT_CHILD:
					return model.addNode(pathToParent, index, delegateNode);
				case REMOVE_CHILD:
					return model.removeNode(pathToParent, removedChildOID);
				case EDIT_CHILD:
					return model.changeNode(pathToParent, delegateNode);
				case SORT_CHILDREN:
					return sort(model);
				default:
					throw new IllegalArgumentException("invalid action type: " + actionType);
			}
		}

		/**
		 * Reorders the existing children of the addressed node after the order of the sent children.
		 */
		private DataModelEvent sort(TreeDataModel model) {
			TreeDataNode node = model.getTreeDataNode(pathToParent);
			List<TreeDataNode> sorted = new ArrayList<>();
			for (TreeDataNode sentChild : delegateNode.getChildren()) {
				TreeDataNode existing = node.getChildForObjectID(sentChild.getObjectID());
				sorted.add(existing != null ? existing : sentChild);
			}
			node.setChildren(sorted);
			return new TreeDataModelEvent(model.getDataModelGeneratorParameter(), SORT_CHILDREN, pathToParent, -1, node);
		}
	}

	public static Operation createInsertChild(List<Long> pathToParent, int index, TreeDataNode node) {
		return new Operation(INSERT_CHILD, pathToParent, index, node, lastOf(pathToParent), -1L);
	}

	public static Operation createRemoveChild(long parentObjectID, long removedChildOID, List<Long> pathToParent) {
		return new Operation(REMOVE_CHILD, pathToParent, -1, null, parentObjectID, removedChildOID);
	}

	public static Operation createEditChild(TreeDataNode node, List<Long> path) {
		return new Operation(EDIT_CHILD, path, -1, node, -1L, -1L);
	}

	/**
	 * The children are carried by a copy of their parent, so the operation can be sent as it is.
	 */
	public static Operation createSortChildren(List<Long> path, List<TreeDataNode> children) {
		TreeDataNode holder = new TreeDataNode(lastOf(path), null, null, null);
		List<TreeDataNode> copies = new ArrayList<>(children.size());
		for (TreeDataNode child : children) {
			copies.add(child.stripToTreeDataNode());
		}
		holder.setChildren(copies);
		return new Operation(SORT_CHILDREN, path, -1, holder, lastOf(path), -1L);
	}

	private static long lastOf(List<Long> path) {
		return path.isEmpty() ? -1L : path.get(path.size() - 1);
	}

	@Override
	protected DataModelEvent getSingleDataModelEvent(List<DataModelEvent> dataModelEvents) {
		// the last event describes the final state of the tree
		return dataModelEvents.get(dataModelEvents.size() - 1);
	}
}

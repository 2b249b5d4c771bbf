package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.List;

/**
 * A change in a tree data model: the object ID path from the root to the changed node's parent,
 * the node's index below that parent and the node.
 */
public class TreeDataModelEvent extends DataModelEvent {

	private static final long serialVersionUID = 1L;

	private final List<Long> pathToParent;
	private final int index;

	public TreeDataModelEvent(DataModelGeneratorParameter dataModelGeneratorParameter, byte actionType,
			List<Long> pathToParent, int index, TreeDataNode treeDataNode) {
		super(dataModelGeneratorParameter, actionType, treeDataNode);
		this.pathToParent = pathToParent;
		this.index = index;
	}

	public List<Long> getPathToParent() {
		return pathToParent;
	}

	public int getIndex() {
		return index;
	}

	public TreeDataNode getTreeDataNode() {
		return (TreeDataNode) value;
	}
}

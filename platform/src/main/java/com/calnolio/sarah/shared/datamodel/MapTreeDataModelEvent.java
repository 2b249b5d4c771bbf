package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import org.jetbrains.annotations.Nullable;

/**
 * A change of a tree data model that also keeps its nodes in a map by ID: tells the node that
 * changed.
 */
public class MapTreeDataModelEvent extends DataModelEvent {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final TreeDataNode node;

	public MapTreeDataModelEvent(DataModelGeneratorParameter parameter, byte actionType, @Nullable Object value, @Nullable TreeDataNode node) {
		super(parameter, actionType, value);
		this.node = node;
	}

	/** The node that changed; null if the change concerns the whole tree. */
	@Nullable
	public TreeDataNode getNode() {
		return node;
	}
}

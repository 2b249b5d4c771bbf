package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/**
 * The node above the elements of a tree that stands for the overview of all of them.
 */
public class OverviewTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	public OverviewTreeDataNode(long objectID, NameData nameData) {
		super(objectID, nameData, OverviewTreeDataNode.class.getName(), URIPath.NIL);
	}
}

package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

/**
 * The tree data model of a folder hierarchy; T is the kind of node the folders hold.
 */
public class DefaultFolderDataModel<T extends TreeDataNode> extends TreeDataModel {

	private static final long serialVersionUID = 1L;

	public DefaultFolderDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, TreeDataNode root) {
		super(dataModelGeneratorParameter, root);
	}
}

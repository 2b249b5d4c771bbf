package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import org.jetbrains.annotations.NotNull;

/**
 * A tree of folder elements of which the generator keeps only those the receiver may see.
 */
public class FilteredFolderElementDataModel extends TreeDataModel {

	private static final long serialVersionUID = 1L;

	public FilteredFolderElementDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, @NotNull TreeDataNode root) {
		super(dataModelGeneratorParameter, root);
	}
}

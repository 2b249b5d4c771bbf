package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

/**
 * A tree generator that can hand out a filtered copy of its model.
 */
public interface FilteringDataModelGenerator<T extends TreeDataModel> {

	DataModelFilter getDataModelFilter();

	T createOriginalModel();

	TreeDataModel createFilteredModel(DataModelGeneratorParameter dataModelGeneratorParameter, TreeDataNode root);
}

package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;

import java.util.List;

/**
 * Update of the list, map and tree generators; of several events the last one describes the
 * final state.
 */
class ModelAccessDataModelUpdate extends AbstractDataModelUpdate {

	private static final long serialVersionUID = 1L;

	ModelAccessDataModelUpdate(DataModelGeneratorParameter dataModelKey) {
		super(dataModelKey);
	}

	@Override
	protected DataModelEvent getSingleDataModelEvent(List<DataModelEvent> dataModelEvents) {
		return dataModelEvents.get(dataModelEvents.size() - 1);
	}
}

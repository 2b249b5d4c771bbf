package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import org.jetbrains.annotations.Nullable;

/**
 * Generator of a list data model; subclasses send list changes by index.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractListMADMG extends AbstractModelAccessDMG<ListDataModel> {

	protected abstract ListDataModel getListDataModel();

	@Override
	protected ListDataModel generateDataModel() {
		return getListDataModel();
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new ModelAccessDataModelUpdate(dataModelGeneratorParameter);
	}

	protected void insertItem(int index, Object item, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.listInsert(index, item), callback);
	}

	protected void removeItem(int index, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.listRemove(index), callback);
	}

	/** An index of -1 (an edit event of an object that has no place among siblings) changes no item. */
	protected void changeItem(int index, Object item, @Nullable EventCallback callback) {
		if (index < 0) {
			return;
		}
		addUpdateOperation(ModelAccessOperations.listChange(index, item), callback);
	}
}

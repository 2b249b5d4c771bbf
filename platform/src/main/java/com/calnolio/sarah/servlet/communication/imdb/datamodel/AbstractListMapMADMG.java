package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Generator of a map of lists; subclasses send changes of one list by key and index.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractListMapMADMG extends AbstractModelAccessDMG<ListMapDataModel> {

	protected abstract ListMapDataModel getListMapDataModel();

	@Override
	protected ListMapDataModel generateDataModel() {
		return getListMapDataModel();
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new ModelAccessDataModelUpdate(dataModelGeneratorParameter);
	}

	protected void insert(Object key, int index, Object item, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.listMapInsert(key, index, item), callback);
	}

	protected void remove(Object key, int index, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.listMapRemove(key, index), callback);
	}

	protected void edit(Object key, int index, Object item, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.listMapChange(key, index, item), callback);
	}

	/** Sets the list of the key (adding the key where it is new). */
	protected void putList(Object key, List<?> items, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.listMapPut(key, new ArrayList<>(items)), callback);
	}

	/** Removes the key with its list. */
	protected void removeList(Object key, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.listMapRemoveList(key), callback);
	}

	/**
	 * Replaces the list of the key by the given items in their order.
	 */
	protected void sort(Object key, List<? extends TreeDataNode> items, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.listMapSort(key, new ArrayList<>(items)), callback);
	}
}

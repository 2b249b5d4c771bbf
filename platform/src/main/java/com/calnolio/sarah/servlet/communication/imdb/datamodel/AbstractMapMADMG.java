/*
 * Map generator: each read of the model calls createMapDataModel. Subclasses report changes
 * through putItem, editItem and removeItem, and each of them queues one map operation into the
 * update collected by AbstractModelAccessDMG.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

import org.jetbrains.annotations.Nullable;

/**
 * Generator of a map data model; subclasses send changes by key.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractMapMADMG extends AbstractModelAccessDMG<MapDataModel> {

	protected abstract MapDataModel createMapDataModel();

	@Override
	protected MapDataModel generateDataModel() {
		return createMapDataModel();
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		// The operations of this generator are collected in a ModelAccessDataModelUpdate.
		return new ModelAccessDataModelUpdate(dataModelGeneratorParameter);
	}

	protected void putItem(Object key, Object value, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.mapPut(key, value), callback);
	}

	/**
	 * Replaces the value of a key already in the map.
	 */
	protected void editItem(Object key, Object value, @Nullable EventCallback callback) {
		// Sends the same mapPut operation as putItem, so the client cannot tell an edit from a
		// put.
		addUpdateOperation(ModelAccessOperations.mapPut(key, value), callback);
	}

	protected void removeItem(Object key, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.mapRemove(key), callback);
	}
}

package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Generator of a map of maps; subclasses register their keys while building and send changes of
 * whole inner maps or of single inner entries.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractMapMapMADMG extends AbstractModelAccessDMG<MapMapDataModel> {

	protected abstract MapMapDataModel getMapMapDataModel();

	@Override
	protected MapMapDataModel generateDataModel() {
		return getMapMapDataModel();
	}

	@Override
	protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter) {
		return new ModelAccessDataModelUpdate(dataModelGeneratorParameter);
	}

	/**
	 * Puts the inner map of the key; a null map removes it.
	 */
	protected void putMap(Object key, @Nullable Map map, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.mapMapPut(key, map), callback);
	}

	protected void putElement(Object key, Object innerKey, Object value, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.mapMapPutElement(key, innerKey, value), callback);
	}

	protected void removeElement(Object key, Object innerKey, @Nullable EventCallback callback) {
		addUpdateOperation(ModelAccessOperations.mapMapRemoveElement(key, innerKey), callback);
	}
}

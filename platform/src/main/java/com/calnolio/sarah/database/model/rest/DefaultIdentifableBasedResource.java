package com.calnolio.sarah.database.model.rest;

import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_util.Castable;

import calnolio.api.rest.Resource;

/**
 * A REST resource that stands for a model element (the element it casts to).
 */
public interface DefaultIdentifableBasedResource extends Resource {

	/** The object id of the model element the resource stands for. */
	long getObjectID();

	/** Deletes the model element the resource stands for. */
	default void delete() {
		if (this instanceof Castable) {
			Object element = ((Castable<?>) this).getCastedInstance();
			if (element instanceof Identifiable) {
				((Identifiable) element).kill();
				return;
			}
		}
		if (this instanceof Identifiable) {
			((Identifiable) this).kill();
			return;
		}
		throw new IllegalStateException("no model element behind " + this);
	}

	default void deleteResource() {
		delete();
	}
}

/*
 * Keys a request for a data model to one object. The generator class goes to the superclass, and
 * the object ID is added to equality, hashing and the text form, so requests for different objects
 * stay apart.
 */
package com.calnolio.sarah.shared.misc;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

/**
 * Selects the data model a generator builds for one object.
 */
public class ObjectDataModelGeneratorParameter extends DataModelGeneratorParameter {

	private static final long serialVersionUID = 1L;

	private final long objectID;

	public ObjectDataModelGeneratorParameter(Class<?> generatorClass, long objectID) {
		super(generatorClass);
		this.objectID = objectID;
	}

	public long getObjectID() {
		return objectID;
	}

	@Override
	public boolean equals(Object o) {
		// The && skips the cast and the ID check whenever super.equals(o) is false.
		return super.equals(o) && ((ObjectDataModelGeneratorParameter) o).objectID == objectID;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Long.hashCode(objectID);
	}

	@Override
	public String toString() {
		return super.toString() + "#" + objectID;
	}
}

package com.calnolio.identifiable.database.model.util;

/**
 * A single value kept in a persistent collection in its stored form.
 */
public interface SimplePersistentObject {

	/** The value in the form callers work with. */
	Object getValue();
}

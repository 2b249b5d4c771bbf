package com.calnolio.changeevent.database.model;

/**
 * An element whose change events are recorded in the context of another object.
 */
public interface ChangeEventContextProvider {

	/** The object id of the object the change events belong to. */
	long getChangeEventContextOID();
}

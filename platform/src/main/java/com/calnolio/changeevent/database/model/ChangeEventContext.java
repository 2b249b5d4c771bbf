package com.calnolio.changeevent.database.model;

/**
 * A model object, no identifiable itself, under whose object ID change events are logged as their context.
 */
public interface ChangeEventContext {

	long getObjectID();
}

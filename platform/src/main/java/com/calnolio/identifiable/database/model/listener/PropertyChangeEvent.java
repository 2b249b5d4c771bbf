package com.calnolio.identifiable.database.model.listener;

/**
 * A change of a property of a subject, told to its property change listeners.
 */
public interface PropertyChangeEvent {

	enum EventType {
		Create, Add, Edit, Remove, Enable, Kill
	}

	EventType getEventType();

	/** The object whose property changed. */
	Object getOwner();

	String getPropertyName();

	Object getOldValue();

	Object getNewValue();
}

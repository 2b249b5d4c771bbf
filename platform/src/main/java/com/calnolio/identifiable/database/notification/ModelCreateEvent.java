/*
 * Carries a newly created object as a model event. Two such events are equal when their keys match
 * and their created objects are equal by equals, not by identity.
 */
package com.calnolio.identifiable.database.notification;

import java.util.Objects;

import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * An object was created.
 */
public class ModelCreateEvent extends ModelEvent {

	private final Object createdObject;

	public ModelCreateEvent(NotificationKey notificationKey, Object createdObject) {
		super(notificationKey);
		this.createdObject = createdObject;
	}

	public Object getCreatedObject() {
		return createdObject;
	}

	@Override
	public boolean equals(Object o) {
		// A null created object matches only another null.
		return super.equals(o) && Objects.equals(createdObject, ((ModelCreateEvent) o).createdObject);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(createdObject);
	}
}

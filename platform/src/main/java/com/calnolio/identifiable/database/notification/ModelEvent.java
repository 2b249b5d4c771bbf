package com.calnolio.identifiable.database.notification;

import java.util.Objects;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * A change of the model, told after commit to the listeners registered under its notification
 * key. Equal events (same class and key) may be merged by the receiver.
 */
public abstract class ModelEvent {

	private final NotificationKey notificationKey;
	private EventCallback eventCallback;

	protected ModelEvent(NotificationKey notificationKey) {
		this.notificationKey = notificationKey;
	}

	public NotificationKey getNotificationKey() {
		return notificationKey;
	}

	/** The callback of the database access that caused this event, or null. */
	public EventCallback getEventCallback() {
		return eventCallback;
	}

	public void setEventCallback(EventCallback eventCallback) {
		this.eventCallback = eventCallback;
	}

	/** Whether the event no longer fits the model, e.g. because its object was removed since. */
	public boolean checkIsObsolete(AbstractModelRoot rootModel) {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return Objects.equals(notificationKey, ((ModelEvent) o).notificationKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), notificationKey);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + notificationKey + "]";
	}
}

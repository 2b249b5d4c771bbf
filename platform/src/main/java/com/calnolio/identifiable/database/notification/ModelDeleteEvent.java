package com.calnolio.identifiable.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * An object was deleted; subclasses hold what identifies it.
 */
public class ModelDeleteEvent extends ModelEvent {

	public ModelDeleteEvent(NotificationKey notificationKey) {
		super(notificationKey);
	}
}

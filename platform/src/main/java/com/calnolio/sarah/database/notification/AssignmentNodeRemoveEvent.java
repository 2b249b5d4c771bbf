package com.calnolio.sarah.database.notification;

import java.util.Objects;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * An assignment node was removed from the index'th place of the list of assignment nodes.
 */
public class AssignmentNodeRemoveEvent extends ModelEvent {

	private final int index;

	public AssignmentNodeRemoveEvent(NotificationKey notificationKey, int index) {
		super(notificationKey);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && index == ((AssignmentNodeRemoveEvent) o).index;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), index);
	}
}

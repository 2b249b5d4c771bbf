package com.calnolio.sarah.database.notification;

import java.util.Objects;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * An assignment node was created; the index is its place in the list of assignment nodes.
 */
public class AssignmentNodeCreateEvent extends ModelEvent {

	private final Identifiable createdObject;
	private final int index;

	public AssignmentNodeCreateEvent(NotificationKey notificationKey, Identifiable createdObject, int index) {
		super(notificationKey);
		this.createdObject = createdObject;
		this.index = index;
	}

	public Identifiable getCreatedObject() {
		return createdObject;
	}

	public int getIndex() {
		return index;
	}

	/** Obsolete once the created object was removed from the model again. */
	@Override
	public boolean checkIsObsolete(com.calnolio.identifiable.database.model.AbstractModelRoot rootModel) {
		return rootModel != null && rootModel.isDeleted(createdObject);
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && createdObject == ((AssignmentNodeCreateEvent) o).createdObject
				&& index == ((AssignmentNodeCreateEvent) o).index;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), createdObject, index);
	}
}

/*
 * Records a child's removal from a parent as a model event. It keeps only the child's object id,
 * class and former index, so listeners can still identify the child after it is gone. Two events
 * are equal, and may be merged, when class, key, parent identity, child id and index all match.
 */
package com.calnolio.identifiable.database.notification;

import java.util.Objects;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * A child was removed from a parent. The child's object id and class are kept, since the child
 * itself may be gone when the event is handled.
 */
public class IdentifiableRemoveEvent extends ModelEvent {

	private final Identifiable parent;
	private final long removedChildOID;
	private final Class<?> removedChildClass;
	private final int removedChildIndex;

	public IdentifiableRemoveEvent(NotificationKey notificationKey, Identifiable parent, Identifiable removedChild,
			int removedChildIndex) {
		super(notificationKey);
		this.parent = parent;
		// The id and class are read here, so removedChild must not be null; the event keeps no
		// reference to the child.
		this.removedChildOID = removedChild.getObjectID();
		this.removedChildClass = removedChild.getClass();
		this.removedChildIndex = removedChildIndex;
	}

	public Identifiable getParent() {
		return parent;
	}

	public long getRemovedChildOID() {
		return removedChildOID;
	}

	public Class<?> getRemovedChildClass() {
		return removedChildClass;
	}

	public int getRemovedChildIndex() {
		return removedChildIndex;
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		IdentifiableRemoveEvent other = (IdentifiableRemoveEvent) o;
		// The child's class is not compared. hashCode uses the same fields, so equal events hash
		// alike.
		return parent == other.parent && removedChildOID == other.removedChildOID
			&& removedChildIndex == other.removedChildIndex;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), parent, removedChildOID, removedChildIndex);
	}
}

package com.calnolio.sarah.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * Notification key for changes of the audit trail of one element.
 */
public class AuditTrailNotificationKey extends NotificationKey {

	private static final long serialVersionUID = 1L;

	private final long objectID;

	/**
	 * @param objectID the object id of the element whose audit trail changed
	 */
	public AuditTrailNotificationKey(long objectID) {
		this.objectID = objectID;
	}

	public long getObjectID() {
		return objectID;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && objectID == ((AuditTrailNotificationKey) o).objectID;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(objectID);
	}

	@Override
	public String toString() {
		return "AuditTrailNotificationKey[" + objectID + "]";
	}
}

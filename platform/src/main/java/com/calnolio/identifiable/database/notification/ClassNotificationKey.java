package com.calnolio.identifiable.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * The notification key of all objects of one class, given by its name (or a name with a suffix).
 */
public class ClassNotificationKey extends NotificationKey {

	private static final long serialVersionUID = 1L;

	private final String className;

	public ClassNotificationKey(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && className.equals(((ClassNotificationKey) o).className);
	}

	@Override
	public int hashCode() {
		return className.hashCode();
	}

	/** The class name, from which callers make keys of the same class (new ClassNotificationKey(key.toString())). */
	@Override
	public String toString() {
		return className;
	}
}

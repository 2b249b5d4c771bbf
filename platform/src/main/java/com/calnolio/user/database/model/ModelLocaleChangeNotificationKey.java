/*
 * A notification key whose identity is its name alone. Two keys are equal only when they have the
 * same class and the same name, and the hash comes from the name.
 */
package com.calnolio.user.database.model;

import java.util.Objects;

import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * Notification key for changes of the model locale of users.
 */
public class ModelLocaleChangeNotificationKey extends NotificationKey {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ModelLocaleChangeNotificationKey(String name) {
		this.name = Objects.requireNonNull(name);
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// The exact class is compared, so a subclass instance with the same name is not equal to
		// this key.
		return o != null && o.getClass() == getClass() && name.equals(((ModelLocaleChangeNotificationKey) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "ModelLocaleChangeNotificationKey[" + name + "]";
	}
}

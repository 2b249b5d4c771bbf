/*
 * A notification key with one shared instance, under which attribute value changes are published.
 * Every instance of the class compares equal and hashes alike, and readResolve swaps any
 * deserialized copy for the shared instance.
 */
package com.calnolio.sarah.database.model.attribute;

import com.calnolio.identifiable.shared.notification.NotificationKey;

/**
 * The notification key of changes of attribute values; there is one.
 */
public final class AttributeValueNotificationKey extends NotificationKey {

	private static final long serialVersionUID = 1L;

	public static final AttributeValueNotificationKey instance = new AttributeValueNotificationKey();

	private AttributeValueNotificationKey() {
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttributeValueNotificationKey;
	}

	@Override
	public int hashCode() {
		return AttributeValueNotificationKey.class.hashCode();
	}

	/**
	 * Keeps deserialization from leaving a second live instance around.
	 */
	private Object readResolve() {
		return instance;
	}
}

package com.calnolio.identifiable.database.model.listener;

/**
 * A subject of property changes that stands for nothing but itself (e.g. "the financial
 * section changed"); listeners register on it and are told when it fires.
 */
public class DefaultPersistentPropertyChangeNotificationKey implements PersistentNotificationKey {

	@Override
	public String toString() {
		return "PropertyChangeNotificationKey@" + Integer.toHexString(System.identityHashCode(this));
	}
}

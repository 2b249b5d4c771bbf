package com.calnolio.identifiable.database.model.listener;

/**
 * A subject whose property changes are told to the property change listeners registered on it.
 */
public interface PersistentNotificationKey extends PersistentListenerSubject {
}

package com.calnolio.identifiable.database.model.listener;

/**
 * An object persistent listeners can register on; they are told when it is killed.
 */
public interface PersistentListenerSubject {
}

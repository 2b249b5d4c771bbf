package com.calnolio.identifiable.database.model.listener;

/**
 * A listener that is also told about property changes of its subjects.
 */
public interface PersistentPropertyChangeListener extends PersistentListener {

	void propertyChange(PersistentNotificationKey subject, PropertyChangeEvent event);
}

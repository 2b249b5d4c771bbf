package com.calnolio.identifiable.database.model.listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the listeners depending on a subject of a financial area that the subject changed.
 */
public final class FinancialAreaDependencyManager {

	/** The property name of the change told to the listeners. */
	public static final String PROPERTY_SUBJECT_CHANGED = "subjectChanged";

	private FinancialAreaDependencyManager() {
	}

	/**
	 * Tells the property change listeners of the subject that it changed.
	 *
	 * @return whether the subject has listeners (and so the change was handled here)
	 */
	public static boolean subjectChanged(PersistentListenerSubject subject) {
		IdentifiableDependencyManager manager = IdentifiableDependencyManager.current();
		List<PersistentListener> listeners = new ArrayList<>();
		manager.getListeners(subject).forEachRemaining(listeners::add);
		if (listeners.isEmpty()) {
			return false;
		}
		for (PersistentListener listener : listeners) {
			listener.subjectChanged(subject);
		}
		if (subject instanceof PersistentNotificationKey) {
			manager.firePropertyChange((PersistentNotificationKey) subject,
				DefaultPropertyChangeEvent.createEditEvent(subject, PROPERTY_SUBJECT_CHANGED));
		}
		return true;
	}
}

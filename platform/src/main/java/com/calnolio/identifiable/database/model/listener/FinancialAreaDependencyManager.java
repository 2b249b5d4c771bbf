package com.calnolio.identifiable.database.model.listener;

import java.util.ArrayList;
import java.util.List;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
	/** Tells the subject's listeners that it was moved away from its parent; returns whether one reacted. */
	public static boolean subjectMovedAway(@NotNull PersistentListenerSubject subject) {
		boolean reacted = false;
		for (PersistentListener listener : listenersOf(subject)) {
			reacted |= listener.subjectMovedAway(subject);
		}
		return reacted;
	}

	/** Tells the subject's listeners that the element was added below the subject. */
	public static void subjectAdded(@NotNull PersistentListenerSubject subject, @Nullable DefaultIdentifiable added) {
		for (PersistentListener listener : listenersOf(subject)) {
			listener.subjectAdded(subject, added);
		}
	}

	private static List<PersistentListener> listenersOf(PersistentListenerSubject subject) {
		List<PersistentListener> listeners = new ArrayList<>();
		IdentifiableDependencyManager.current().getListeners(subject).forEachRemaining(listeners::add);
		return listeners;
	}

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

package com.calnolio.identifiable.database.model.listener;

/**
 * Listens to the subjects it registers in {@link #register}. It must call fireListenerModified
 * whenever the set of its subjects changes, and fireListenerKilled when it goes.
 */
public interface PersistentListener {

	/** Registers every subject this listener depends on. */
	void register(ListenerRegistrationHelper helper);

	/** A registered subject was killed. */
	void subjectKilled(PersistentListenerSubject subject);

	default void fireListenerModified() {
		IdentifiableDependencyManager.current().update(this);
	}

	default void fireListenerKilled() {
		IdentifiableDependencyManager.current().remove(this);
	}
}

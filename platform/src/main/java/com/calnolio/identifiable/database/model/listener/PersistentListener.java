package com.calnolio.identifiable.database.model.listener;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listens to the subjects it registers in {@link #register}. It must call fireListenerModified
 * whenever the set of its subjects changes, and fireListenerKilled when it goes.
 */
public interface PersistentListener {

	/** Registers every subject this listener depends on. */
	void register(ListenerRegistrationHelper helper);

	/** A registered subject was killed. */
	void subjectKilled(PersistentListenerSubject subject);

	/** A registered subject changed; listeners that derive state from it override this. */
	default void subjectChanged(PersistentListenerSubject subject) {
	}

	/** An element was added below a registered subject (moved or created there). */
	default void subjectAdded(@NotNull PersistentListenerSubject parent, @Nullable DefaultIdentifiable added) {
	}

	/**
	 * A registered subject is moved away from its place.
	 *
	 * @return whether this listener dropped something because of the move
	 */
	default boolean subjectMovedAway(@NotNull PersistentListenerSubject subject) {
		return false;
	}

	default void fireListenerModified() {
		IdentifiableDependencyManager.current().update(this);
	}

	default void fireListenerKilled() {
		IdentifiableDependencyManager.current().remove(this);
	}
}

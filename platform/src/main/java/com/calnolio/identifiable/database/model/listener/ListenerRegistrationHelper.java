/*
 * Gathers the subjects a listener names while it registers, without duplicates, for its caller to
 * read back.
 */
package com.calnolio.identifiable.database.model.listener;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Collects the subjects a listener registers on; null is ignored.
 */
public class ListenerRegistrationHelper {

	/**
	 * Compared by identity: the same object registered twice is kept once, while two distinct but
	 * equal subjects are both kept.
	 */
	private final Set<PersistentListenerSubject> subjects = Collections.newSetFromMap(new IdentityHashMap<>());

	public void register(PersistentListenerSubject subject) {
		if (subject != null) {
			subjects.add(subject);
		}
	}

	public void registerAll(Iterable<? extends PersistentListenerSubject> subjects) {
		for (PersistentListenerSubject subject : subjects) {
			register(subject);
		}
	}

	public void registerAll(Iterator<? extends PersistentListenerSubject> subjects) {
		while (subjects.hasNext()) {
			register(subjects.next());
		}
	}

	public Set<PersistentListenerSubject> getSubjects() {
		// The view is read-only but live, so later registrations show in it.
		return Collections.unmodifiableSet(subjects);
	}
}

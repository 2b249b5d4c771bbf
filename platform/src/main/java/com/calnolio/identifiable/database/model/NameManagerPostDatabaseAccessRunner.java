package com.calnolio.identifiable.database.model;

import java.util.LinkedHashSet;
import java.util.Set;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;

import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;

/**
 * Collects the managed name identifiables whose names changed during a database access and
 * updates the name manager at the end of the access, when the objects are complete.
 */
public final class NameManagerPostDatabaseAccessRunner implements PostDatabaseAccessRunner {

	private static final String KEY = NameManagerPostDatabaseAccessRunner.class.getName();

	private final Set<ManagedNameIdentifiable> changed = new LinkedHashSet<>();
	private final Set<ManagedNameIdentifiable> removed = new LinkedHashSet<>();

	/** The runner of the current database access. */
	public static NameManagerPostDatabaseAccessRunner getInstance() {
		DatabaseAccess access = DatabaseAccess.current();
		access.addPostDatabaseAccessRunner(KEY, new NameManagerPostDatabaseAccessRunner());
		return (NameManagerPostDatabaseAccessRunner) access.getPostDatabaseAccessRunner(KEY);
	}

	/** The names of the object changed; where immediately is set, the index is updated now. */
	public void nameChanged(ManagedNameIdentifiable object, boolean immediately) {
		removed.remove(object);
		if (immediately) {
			NameManager.current().update(object);
		} else {
			changed.add(object);
		}
	}

	/** The object is gone; its names leave the index at the end of the access. */
	public void removed(ManagedNameIdentifiable object) {
		changed.remove(object);
		removed.add(object);
	}

	@Override
	public void run() {
		if (XMLRestoreContext.exists()) {
			// objects read in a restore are complete (e.g. an account, whose namespace is the one of
			// the model its position, read later, belongs to) once the whole model is read
			Set<ManagedNameIdentifiable> restoredRemoved = new LinkedHashSet<>(removed);
			Set<ManagedNameIdentifiable> restoredChanged = new LinkedHashSet<>(changed);
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> update(restoredRemoved, restoredChanged));
		} else {
			update(removed, changed);
		}
		removed.clear();
		changed.clear();
	}

	private static void update(Set<ManagedNameIdentifiable> removed, Set<ManagedNameIdentifiable> changed) {
		NameManager manager = NameManager.current();
		for (ManagedNameIdentifiable object : removed) {
			manager.remove(object);
		}
		for (ManagedNameIdentifiable object : changed) {
			manager.update(object);
		}
	}
}

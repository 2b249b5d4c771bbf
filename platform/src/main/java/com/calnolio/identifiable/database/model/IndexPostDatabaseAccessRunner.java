package com.calnolio.identifiable.database.model;

import java.util.LinkedHashSet;
import java.util.Set;

import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;

/**
 * Puts the identifiables created during a database access into the model's indexes at the end of
 * the access (before commit), when their fields are set; an index may be keyed by them.
 */
final class IndexPostDatabaseAccessRunner implements PostDatabaseAccessRunner {

	private static final String KEY = IndexPostDatabaseAccessRunner.class.getName();

	private final Set<DefaultIdentifiable> pending = new LinkedHashSet<>();

	/** The runner of the current database access. */
	static IndexPostDatabaseAccessRunner getInstance() {
		DatabaseAccess access = DatabaseAccess.current();
		access.addPostDatabaseAccessRunner(KEY, new IndexPostDatabaseAccessRunner());
		return (IndexPostDatabaseAccessRunner) access.getPostDatabaseAccessRunner(KEY);
	}

	void created(DefaultIdentifiable object) {
		pending.add(object);
	}

	/** Whether the object was still waiting to be indexed (it then never will be). */
	boolean killed(DefaultIdentifiable object) {
		return pending.remove(object);
	}

	@Override
	public void run() {
		for (DefaultIdentifiable object : pending) {
			object.addToIndex();
		}
		pending.clear();
	}
}

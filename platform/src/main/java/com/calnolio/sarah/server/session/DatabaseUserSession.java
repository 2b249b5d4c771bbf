package com.calnolio.sarah.server.session;

import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;

/**
 * A session that runs accesses on its model's database.
 */
public interface DatabaseUserSession extends Session {

	/** Runs the access on the base IMDB of the session's model and returns its result, typed as the caller expects. */
	<T> T execute(DatabaseAccess access) throws DatabaseAccessException, DatabaseException, TimeoutException;
}

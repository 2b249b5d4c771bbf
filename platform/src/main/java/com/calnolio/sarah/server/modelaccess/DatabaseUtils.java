package com.calnolio.sarah.server.modelaccess;

import java.util.Objects;

import ln.imdb.DatabaseException;
import ln.imdb.ModuleIMDB;
import ln.imdb.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for running work on a database.
 */
public final class DatabaseUtils {

	private DatabaseUtils() {
	}

	/**
	 * Makes sure accesses can be executed on the database. A module IMDB holds its model in memory
	 * from its creation on (see {@link ModuleIMDB#getRoot()}), so there is nothing to load; the
	 * check fails for a module without model.
	 *
	 * @throws DatabaseException if the module has no model to execute on
	 */
	public static void loadIMDBForExecution(@NotNull ModuleIMDB imdb) throws DatabaseException, TimeoutException {
		Objects.requireNonNull(imdb, "imdb");
		if (imdb.getRoot() == null) {
			throw new DatabaseException("the database module " + imdb.getModuleKey() + " has no model");
		}
	}
}

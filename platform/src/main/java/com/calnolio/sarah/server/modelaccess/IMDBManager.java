package com.calnolio.sarah.server.modelaccess;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.num.Int32;
import ln.base_data.text.TextBlock;
import ln.imdb.Database;
import ln.imdb.DatabaseErrorType;
import ln.imdb.DatabaseException;
import ln.imdb.ModuleIMDB;
import ln.imdb.module.ModuleKey;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * Knows the model databases the server has open, by model key.
 */
public final class IMDBManager {

	private static final IMDBManager INSTANCE = new IMDBManager();

	private final Map<ModelKey, Database> databases = new ConcurrentHashMap<>();
	private volatile boolean parallelActionsAllowed;

	private IMDBManager() {
	}

	@NotNull
	public static IMDBManager instance() {
		return INSTANCE;
	}

	/** Registers the database under its model key, replacing one registered before. */
	public void registerDatabase(@NotNull Database database) {
		databases.put(database.getModelKey(), database);
	}

	public void removeDatabase(@NotNull ModelKey modelKey) {
		databases.remove(modelKey);
	}

	public boolean existsDatabase(@NotNull ModelKey modelKey) {
		return databases.containsKey(modelKey);
	}

	/**
	 * @throws IllegalArgumentException if no database is registered under the key
	 */
	@NotNull
	public Database getDatabase(@NotNull ModelKey modelKey) {
		Database database = databases.get(modelKey);
		if (database == null) {
			throw new IllegalArgumentException("no database " + modelKey);
		}
		return database;
	}

	/** The base IMDB (the one holding the model root) of the model. */
	@NotNull
	public ModuleIMDB getBaseIMDB(@NotNull ModelKey modelKey) throws DatabaseException {
		Database database = databases.get(modelKey);
		if (database == null) {
			throw new DatabaseException(TextBlock.safeValueOf("no database " + modelKey), DatabaseErrorType.DATABSE_NOT_LOADED);
		}
		return database.getBaseIMDB();
	}

	@NotNull
	public ModuleIMDB getBaseIMDBThrowRuntimeException(@NotNull ModelKey modelKey) {
		try {
			return getBaseIMDB(modelKey);
		} catch (DatabaseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@NotNull
	public ModuleIMDB getIMDB(@NotNull ModelKey modelKey, @NotNull Int32 moduleID) throws DatabaseException {
		return getDatabase(modelKey).getIMDB(moduleID);
	}

	@NotNull
	public ModuleIMDB getIMDB(@NotNull ModuleKey moduleKey) throws DatabaseException {
		return getIMDB(moduleKey.getModelKey(), moduleKey.getModuleID());
	}

	/**
	 * @param onlyInitialized whether only the models whose base IMDB can be had are listed
	 */
	@NotNull
	public Set<ModuleIMDB> getAllBaseIMDBs(boolean onlyInitialized) {
		Set<ModuleIMDB> result = new LinkedHashSet<>();
		for (Database database : databases.values()) {
			try {
				result.add(database.getBaseIMDB());
			} catch (DatabaseException e) {
				if (!onlyInitialized) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/** Whether accesses of different models may run at the same time. */
	public void allowParallelActions(boolean allowed) {
		parallelActionsAllowed = allowed;
	}

	public boolean isParallelActionsAllowed() {
		return parallelActionsAllowed;
	}
}

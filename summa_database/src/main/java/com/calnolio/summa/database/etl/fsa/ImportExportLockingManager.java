package com.calnolio.summa.database.etl.fsa;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exclusive locks on import and export targets (a database URL, a warehouse), so that only one
 * session at a time reads or writes a target. A lock is held until its holder releases it.
 */
public final class ImportExportLockingManager {

	private static final ImportExportLockingManager INSTANCE = new ImportExportLockingManager();

	private static final class Lock {
		private final String sessionID;
		private final UUID lockID;

		private Lock(String sessionID, UUID lockID) {
			this.sessionID = sessionID;
			this.lockID = lockID;
		}
	}

	private final Map<String, Lock> locks = new HashMap<>();

	private ImportExportLockingManager() {
	}

	public static ImportExportLockingManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Locks the target for the session.
	 *
	 * @return the ID that releases the lock
	 * @throws IllegalUserActionException if another session holds the target
	 */
	@NotNull
	public synchronized UUID acquireLock(@Nullable String target, @Nullable String sessionID) {
		String key = Objects.toString(target, "");
		Lock held = locks.get(key);
		if (held != null && !Objects.equals(held.sessionID, sessionID)) {
			throw new IllegalUserActionException(UIText.textDE("'%1' wird gerade von einem anderen Import oder Export verwendet!")
					.param("%1", key).build());
		}
		UUID lockID = UUID.randomUUID();
		locks.put(key, new Lock(sessionID, lockID));
		return lockID;
	}

	/** Releases the lock if the session holds it under the ID; otherwise nothing happens. */
	public synchronized void releaseLock(@Nullable String target, @Nullable String sessionID, @Nullable UUID lockID) {
		String key = Objects.toString(target, "");
		Lock held = locks.get(key);
		if (held != null && Objects.equals(held.sessionID, sessionID) && Objects.equals(held.lockID, lockID)) {
			locks.remove(key);
		}
	}
}

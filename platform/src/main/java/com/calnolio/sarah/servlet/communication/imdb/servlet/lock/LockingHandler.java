package com.calnolio.sarah.servlet.communication.imdb.servlet.lock;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.server.session.LNFCSession;

import ln.imdb.locking.LockOwner;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;

/**
 * Takes and releases the locks of the session's model on elements given by object ID.
 */
public final class LockingHandler {

	private LockingHandler() {
	}

	/**
	 * @throws IdentifiableNotFoundException if there is no element with the object ID
	 * @throws LockingException if another owner holds the lock
	 */
	public static void acquireLockOn(long objectID, @NotNull LNFCSession session, @NotNull LockOwner owner)
			throws IdentifiableNotFoundException, LockingException {
		Identifiable element = IdentifiableManager.current().getIdentifiable(objectID);
		session.lock(element, owner);
	}

	/**
	 * Releases the owner's lock; does nothing if the owner holds none.
	 *
	 * @throws IdentifiableNotFoundException if there is no element with the object ID
	 */
	public static void releaseLockOn(long objectID, @NotNull LNFCSession session, @NotNull LockOwner owner)
			throws IdentifiableNotFoundException {
		Identifiable element = IdentifiableManager.current().getIdentifiable(objectID);
		session.unlock(element, owner);
	}
}

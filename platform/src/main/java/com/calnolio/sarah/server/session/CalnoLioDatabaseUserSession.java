package com.calnolio.sarah.server.session;

import ln.imdb.locking.LockOwner;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;

/**
 * A client session on a model database that can hold locks on model objects.
 */
public interface CalnoLioDatabaseUserSession extends CalnoLioClientSession {

	/**
	 * Locks the object for the owner.
	 *
	 * @throws LockingException if another owner holds a lock on it
	 */
	void lock(@NotNull Object object, @NotNull LockOwner owner) throws LockingException;

	/** Releases every lock the owner holds through this session. */
	void unlockAll(@NotNull LockOwner owner);
}

package com.calnolio.sarah.client.communication.framework.servlet;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.LockServlet;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import ln.imdb.util.LockingException;

/**
 * Locks objects on the server for this client under one identifier, so that no other client
 * changes them while they are edited here.
 */
public class Lock {

	private final String lockIdentifier = UUID.randomUUID().toString();
	private final Set<Long> lockedObjectIDs = new LinkedHashSet<>();

	public String getLockIdentifier() {
		return lockIdentifier;
	}

	public synchronized Set<Long> getLockedObjectIDs() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(lockedObjectIDs));
	}

	/** Whether this lock holds the object; the same as isLocked. */
	public synchronized boolean isHoldingLock(long objectID) {
		return isLocked(objectID);
	}

	public synchronized boolean isLocked(long objectID) {
		return lockedObjectIDs.contains(objectID);
	}

	public void lockObject(long objectID) throws LockingException {
		lockObjects(Set.of(objectID));
	}

	public synchronized void lockObjects(Set<Long> objectIDs) throws LockingException {
		Set<Long> toLock = new LinkedHashSet<>(objectIDs);
		toLock.removeAll(lockedObjectIDs);
		if (toLock.isEmpty()) {
			return;
		}
		try {
			ServletAccess.get(LockServlet.class).createLocks(toLock, lockIdentifier, false);
		} catch (ServerAccessException e) {
			throw new LockingException(e);
		}
		lockedObjectIDs.addAll(toLock);
	}

	public synchronized void unlockObject(long objectID) {
		if (lockedObjectIDs.remove(objectID)) {
			release(Set.of(objectID));
		}
	}

	public synchronized void unlockAllObjects() {
		if (!lockedObjectIDs.isEmpty()) {
			Set<Long> all = new LinkedHashSet<>(lockedObjectIDs);
			lockedObjectIDs.clear();
			release(all);
		}
	}

	private void release(Set<Long> objectIDs) {
		try {
			ServletAccess.get(LockServlet.class).deleteLocks(objectIDs, lockIdentifier, false);
		} catch (ServerAccessException e) {
			// the server drops the locks of a session when it ends
		}
	}
}

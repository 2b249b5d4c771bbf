package com.calnolio.identifiable.database.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;

import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.txn.Transaction;

/**
 * The identifiables of one module database by their object id. Hands out new object ids.
 * Changes made in a write transaction are undone on rollback.
 */
public class IdentifiableManager {

	private final PersistentHashMap<Long, Identifiable> identifiables = new PersistentHashMap<>();
	private long lastObjectID;

	/** The manager of the current transaction's database. */
	public static IdentifiableManager current() {
		return Transaction.current().getIMDB().getService(IdentifiableManager.class, IdentifiableManager::new);
	}

	/** A new object id, higher than every id handed out or registered so far. */
	public synchronized long createObjectID() {
		long old = lastObjectID;
		lastObjectID++;
		recordUndo(() -> lastObjectID = old);
		return lastObjectID;
	}

	/** The highest object id handed out or registered so far. */
	public synchronized long getLastObjectID() {
		return lastObjectID;
	}

	/** Makes new object ids start above the given one (a restored model's last id). */
	public synchronized void raiseLastObjectID(long objectID) {
		if (objectID > lastObjectID) {
			long old = lastObjectID;
			lastObjectID = objectID;
			recordUndo(() -> lastObjectID = old);
		}
	}

	private static void recordUndo(Runnable undo) {
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(undo);
		}
	}

	/**
	 * Adds the identifiable under its object id.
	 *
	 * @throws IllegalStateException if another identifiable has the id
	 */
	public synchronized void register(Identifiable identifiable) {
		long objectID = identifiable.getObjectID();
		Identifiable existing = identifiables.get(objectID);
		if (existing != null && existing != identifiable) {
			throw new IllegalStateException("object id " + objectID + " is used by " + existing);
		}
		identifiables.put(objectID, identifiable);
		if (objectID > lastObjectID) {
			long old = lastObjectID;
			lastObjectID = objectID;
			recordUndo(() -> lastObjectID = old);
		}
	}

	/** Removes the identifiable; its id then counts as deleted (see isDeleted). */
	public synchronized void unregister(Identifiable identifiable) {
		long objectID = identifiable.getObjectID();
		if (identifiables.get(objectID) == identifiable) {
			identifiables.remove(objectID);
		}
	}

	/** Whether no identifiable has the id (any more, or yet). */
	public synchronized boolean isDeleted(long objectID) {
		return !identifiables.containsKey(objectID);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends Identifiable> T getIdentifiable(long objectID) throws IdentifiableNotFoundException {
		Identifiable identifiable = identifiables.get(objectID);
		if (identifiable == null) {
			throw new IdentifiableNotFoundException(objectID);
		}
		return (T) identifiable;
	}

	/** The identifiable with the object ID the OID holds. */
	public <T extends Identifiable> T getIdentifiable(ln.base_data.identifier.OID oid) throws IdentifiableNotFoundException {
		return getIdentifiable(oid.longValue());
	}

	/** Like getIdentifiable, but throws IllegalArgumentException where there is none. */
	public <T extends Identifiable> T getIdentifiableThrowRuntimeException(long objectID) {
		try {
			return getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends Identifiable> Optional<T> getIdentifiableOptional(long objectID) {
		return Optional.ofNullable((T) identifiables.get(objectID));
	}

	/** The identifiables of the ids, in their order. */
	/** A snapshot of all registered identifiables. */
	public synchronized List<Identifiable> getAllIdentifiables() {
		return new ArrayList<>(identifiables.values());
	}

	public List<Identifiable> getIdentifiablesThrowRuntimeException(Iterable<Long> objectIDs) {
		List<Identifiable> result = new ArrayList<>();
		for (Long objectID : objectIDs) {
			result.add(getIdentifiableThrowRuntimeException(objectID));
		}
		return result;
	}
}

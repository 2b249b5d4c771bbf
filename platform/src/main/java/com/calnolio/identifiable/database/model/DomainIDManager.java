package com.calnolio.identifiable.database.model;

import java.util.Map;

import com.calnolio.identifiable.server.model.DomainIdentifiable;

import ln.imdb.persistent.maps.PersistentHashMap;

/**
 * The objects of one domain by their domain id. New ids count up from 1; changes are undone on
 * rollback.
 */
public class DomainIDManager<T extends DomainIdentifiable> {

	/** There is no object with the asked domain id. */
	public static class DomainIdentifiableNotFoundException extends Exception {

		private static final long serialVersionUID = 1L;

		public DomainIdentifiableNotFoundException(int domainID) {
			super("no object with domain id " + domainID);
		}
	}

	private final Map<Integer, T> byDomainID = new PersistentHashMap<>();

	/** A domain id higher than all in use, under which the object is registered. */
	public synchronized int createDomainID(T identifiable) {
		int domainID = 1;
		for (Integer used : byDomainID.keySet()) {
			domainID = Math.max(domainID, used + 1);
		}
		byDomainID.put(domainID, identifiable);
		return domainID;
	}

	/** Registers the object under the id. */
	public synchronized void registerDomainID(T identifiable, int domainID) {
		T existing = byDomainID.get(domainID);
		if (existing != null && existing != identifiable) {
			throw new IllegalStateException("domain id " + domainID + " is used by " + existing);
		}
		byDomainID.put(domainID, identifiable);
	}

	public void registerDomainID(T identifiable) {
		registerDomainID(identifiable, identifiable.getDomainID());
	}

	public synchronized void removeDomainID(T identifiable) {
		byDomainID.values().remove(identifiable);
	}

	public synchronized T getDomainIdentifiable(int domainID) throws DomainIdentifiableNotFoundException {
		T identifiable = byDomainID.get(domainID);
		if (identifiable == null) {
			throw new DomainIdentifiableNotFoundException(domainID);
		}
		return identifiable;
	}

	public synchronized boolean containsDomainID(int domainID) {
		return byDomainID.containsKey(domainID);
	}
}

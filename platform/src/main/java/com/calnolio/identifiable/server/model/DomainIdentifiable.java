package com.calnolio.identifiable.server.model;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * An identifiable with a number that is unique among the objects of its domain (e.g. all folders of a
 * kind) and names it in resource paths. The number is kept by a domain id manager.
 */
public interface DomainIdentifiable extends Identifiable {

	int getDomainID();

	/** Asks the manager for a new domain id and registers this object under it. */
	int createDomainID();

	/** Registers this object under its present domain id. */
	void registerDomainID();

	/** Frees the domain id of this object. */
	void removeDomainID();
}

/*
 * Adds REST resource and domain-ID behavior to a domain object of type R, whose manager T owns the
 * domain IDs. Each default method passes getCastedInstance() to that manager, and the path segment
 * is the object's domain ID run through AbstractDynamicRQLResourceManager.encode.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;

import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.PersistentResource;

public interface RQLCapable<R extends DomainIdentifiable, T extends AbstractDynamicRQLResourceManager<R>> extends Castable<R>, PersistentResource, DomainIdentifiable{

	T getRQLManager();

	default int createDomainID() {
		return getRQLManager().createDomainID(getCastedInstance());
	}

	default void removeDomainID() {
		getRQLManager().removeDomainID(getCastedInstance());
	}

	default void registerDomainID() {
		getRQLManager().registerDomainID(getCastedInstance());
	}

	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}
}

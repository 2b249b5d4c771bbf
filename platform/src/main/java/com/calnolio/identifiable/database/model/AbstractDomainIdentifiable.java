package com.calnolio.identifiable.database.model;

import com.calnolio.identifiable.server.model.DomainIdentifiable;

import ln.base_data.DataType;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * An identifiable that is also a domain identifiable; the subclass says how its domain id is
 * handed out and calls handleDomainID when it is complete.
 */
public abstract class AbstractDomainIdentifiable extends DefaultIdentifiable implements DomainIdentifiable {

	protected AbstractDomainIdentifiable() {
		super(Name.TYPE);
	}

	protected AbstractDomainIdentifiable(DataType<? extends NameData> nameType) {
		super(nameType);
	}

	protected AbstractDomainIdentifiable(long objectID, int domainID, NameData name) {
		super(objectID, domainID, name);
	}

	protected AbstractDomainIdentifiable(LNElement element) {
		super(element);
	}

	protected AbstractDomainIdentifiable(LogConstructorElement element) {
		super(element);
	}

	protected AbstractDomainIdentifiable(InstanceConstructorElement element) {
		super(element);
	}
}

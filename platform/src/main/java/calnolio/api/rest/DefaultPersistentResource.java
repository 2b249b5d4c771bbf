/*
 * Bases a resource on the database's persistent object. Each constructor only hands its argument
 * to the matching DefaultPersistentObject constructor, so a subclass picks the one that fits how
 * its object is built.
 */
package calnolio.api.rest;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * Base of the resources stored in the database.
 */
public abstract class DefaultPersistentResource extends DefaultPersistentObject implements PersistentResource {

	protected DefaultPersistentResource() {
	}

	protected DefaultPersistentResource(LogConstructorElement element) {
		super(element);
	}

	protected DefaultPersistentResource(InstanceConstructorElement element) {
		super(element);
	}
}

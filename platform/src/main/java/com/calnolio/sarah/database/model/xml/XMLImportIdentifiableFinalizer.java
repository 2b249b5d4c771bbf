package com.calnolio.sarah.database.model.xml;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;

import org.jetbrains.annotations.NotNull;

/**
 * Runs work on a restored object once all objects are restored; the object is looked up again by
 * its object ID then.
 */
public abstract class XMLImportIdentifiableFinalizer<T extends Identifiable> implements XMLImportFinalizer.Finalizer {

	private final long objectID;

	protected XMLImportIdentifiableFinalizer(@NotNull T object) {
		this.objectID = object.getObjectID();
	}

	protected abstract void run(T object);

	@Override
	public void execute() {
		run(IdentifiableManager.current().<T>getIdentifiableThrowRuntimeException(objectID));
	}
}

package com.calnolio.sarah.database.model.tree.rest;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.ModelRoot;

/**
 * A node of an app's tree (an app or one of its taskable folders) whose domain id is kept by the model's taskable
 * folder domain id manager; the REST managers look these nodes up there.
 */
public interface AppNodeDomainIdentifiable extends DomainIdentifiable {

	@Override
	default int createDomainID() {
		return ModelRoot.current().getTaskableFolderDomainIdentifiableManager().createDomainID(this);
	}

	@Override
	default void registerDomainID() {
		ModelRoot.current().getTaskableFolderDomainIdentifiableManager().registerDomainID(this);
	}

	@Override
	default void removeDomainID() {
		ModelRoot.current().getTaskableFolderDomainIdentifiableManager().removeDomainID(this);
	}
}

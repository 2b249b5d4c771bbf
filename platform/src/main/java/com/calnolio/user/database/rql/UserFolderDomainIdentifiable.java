package com.calnolio.user.database.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.user.database.model.AbstractUserFolder;

import ln.base_util.Castable;

/**
 * A user or user group folder as it is found by its domain ID: it gives the folder itself.
 */
public interface UserFolderDomainIdentifiable extends DomainIdentifiable, Castable<AbstractUserFolder> {
}

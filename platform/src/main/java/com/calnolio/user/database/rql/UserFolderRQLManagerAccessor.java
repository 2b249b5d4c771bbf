package com.calnolio.user.database.rql;

import com.calnolio.user.database.model.AbstractUserFolder;

import ln.base_data.uri.URIPath;

import calnolio.api.rest.Resource;

/**
 * The REST resource that manages the user folders and user group folders: it gives the address
 * of a folder.
 */
public interface UserFolderRQLManagerAccessor extends Resource {

	/** The REST address of the folder. */
	URIPath getURIPath(AbstractUserFolder abstractUserFolder);
}

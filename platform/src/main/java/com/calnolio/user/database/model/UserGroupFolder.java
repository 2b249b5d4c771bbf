/*
 * A folder in the user tree whose own child rule admits only user groups and further user group
 * folders.
 */
package com.calnolio.user.database.model;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * A folder of user groups (and further user group folders).
 */
public class UserGroupFolder extends AbstractUserFolder implements DefaultObjectGraphMember {

	public UserGroupFolder(NameData name) {
		super(name);
	}

	public UserGroupFolder(LogConstructorElement element) {
		super(element);
	}

	public UserGroupFolder(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Anything else, such as a user or a user folder, gives false; UserFolder admits those
	 * instead.
	 */
	@Override
	protected boolean isChildValidType(UserElement element) {
		return element instanceof UserGroup || element instanceof UserGroupFolder;
	}
}

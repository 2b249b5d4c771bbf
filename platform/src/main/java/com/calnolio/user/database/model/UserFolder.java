/*
 * A folder in the user tree whose own child rule admits only users and further user folders.
 */
package com.calnolio.user.database.model;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * A folder of users (and further user folders).
 */
public class UserFolder extends AbstractUserFolder implements DefaultObjectGraphMember {

	public UserFolder(NameData name) {
		super(name);
	}

	public UserFolder(LogConstructorElement element) {
		super(element);
	}

	public UserFolder(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Anything else, such as a user group or a user group folder, gives false.
	 */
	@Override
	protected boolean isChildValidType(UserElement element) {
		return element instanceof User || element instanceof UserFolder;
	}
}

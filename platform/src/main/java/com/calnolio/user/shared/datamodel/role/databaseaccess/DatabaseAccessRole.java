package com.calnolio.user.shared.datamodel.role.databaseaccess;

import java.util.List;

/**
 * What a user may do in the database: change it, only look at it, or nothing.
 */
public enum DatabaseAccessRole {
	EDITOR, OBSERVER, NO_ACCESS;

	/** Whether the role lets its user change the database. */
	public boolean isWriteAccess() {
		return this == EDITOR;
	}

	/** Whether the role lets its user open the database. */
	public boolean isReadAccess() {
		return this != NO_ACCESS;
	}

	public static List<DatabaseAccessRole> getRolesToShow() {
		return List.of(values());
	}
}

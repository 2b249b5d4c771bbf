package com.calnolio.user.shared.datamodel.role.useradministraton;

import java.util.List;

/**
 * What a user may do with the users and user groups: everything (master), administrate them,
 * look at them, or nothing.
 */
public enum UserAdministrationRole {
	MASTER, ADMINISTRATOR, OBSERVER, NO_ACCESS;

	/** Whether the role lets its user change users and user groups. */
	public boolean isWriteAccess() {
		return this == MASTER || this == ADMINISTRATOR;
	}

	public boolean isReadAccess() {
		return this != NO_ACCESS;
	}

	public static List<UserAdministrationRole> getRolesToShow() {
		return List.of(values());
	}
}

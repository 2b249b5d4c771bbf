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

	/** The role that gets its administrative permissions assigned one by one. */
	public boolean isAdministrator() {
		return this == ADMINISTRATOR;
	}

	/** Whether the user administers others at all (master or administrator). */
	public boolean isAdministrativeUser() {
		return this == MASTER || this == ADMINISTRATOR;
	}

	public boolean hasRole() {
		return this != NO_ACCESS;
	}

	@org.jetbrains.annotations.NotNull
	public ln.base_data.i18n.UIText getNameForRole() {
		switch (this) {
			case MASTER:
				return ln.base_data.i18n.UIText.DE("Master");
			case ADMINISTRATOR:
				return ln.base_data.i18n.UIText.DE("Administrator");
			case OBSERVER:
				return ln.base_data.i18n.UIText.DE("Beobachter");
			default:
				return ln.base_data.i18n.UIText.DE("Kein Zugriff");
		}
	}

	public static List<UserAdministrationRole> getRolesToShow() {
		return List.of(values());
	}
}

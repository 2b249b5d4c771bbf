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

	public boolean hasRole() {
		return this != NO_ACCESS;
	}

	/** Whether write permissions may be granted to a user of this role. */
	public boolean acceptWritePermissions() {
		return this == EDITOR;
	}

	@org.jetbrains.annotations.NotNull
	public ln.base_data.i18n.UIText getNameForRole() {
		switch (this) {
			case EDITOR:
				return ln.base_data.i18n.UIText.DE("Bearbeiter");
			case OBSERVER:
				return ln.base_data.i18n.UIText.DE("Beobachter");
			default:
				return ln.base_data.i18n.UIText.DE("Kein Zugriff");
		}
	}

	public static List<DatabaseAccessRole> getRolesToShow() {
		return List.of(values());
	}

	/** The roles offered under the licence: without a licence only read access and none. */
	public static List<DatabaseAccessRole> getRolesToShow(@org.jetbrains.annotations.NotNull com.calnolio.lisa.license.License license) {
		return license == com.calnolio.lisa.license.License.NONE ? List.of(OBSERVER, NO_ACCESS) : List.of(values());
	}
}

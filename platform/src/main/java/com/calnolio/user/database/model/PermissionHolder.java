package com.calnolio.user.database.model;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.permission.PermissionStore;

import ln.base_data.permission.Permission;

/**
 * A user or user group that holds permissions.
 */
public interface PermissionHolder extends UserElement {

	/** The permission that old files granted to edit users and user groups. */
	Permission LEGACY_EDIT_USER_AND_USER_GROUPS = Permission.createPermission(true, "EditUserAndUserGroups",
		"UserPermissions");

	/** The permissions held, including those of the groups the holder belongs to now. */
	PermissionStore getPermissionStore();

	/** Grants the permission to this holder. */
	void addPermission(Permission permission);

	/** Grants permissions that an old file expressed otherwise. */
	default void addLegacyPermissions(RSet<Permission> permissions) {
		for (Permission permission : permissions) {
			addPermission(permission);
		}
	}
}

package com.calnolio.user.shared.permission;

import java.util.Set;

import com.calnolio.permission.PermissionStore;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * A permission store that also grants what the stores of its parent user groups grant.
 */
public interface ParentUserGroupsPermissionStoresOwner {

	boolean grantsPermission(@NotNull Permission permission);

	/** Whether the store itself grants the permission (not through a parent group). */
	boolean grantsPermissionDirectly(@NotNull Permission permission);

	/** The stores of the parent groups that grant the permission. */
	UserGroupPermissionStore[] getParentUserGroupPermissionStoresWhichGrantsPermission(@NotNull Permission permission);

	/** The permissions of the category held by the store or one of the parent groups. */
	Set<Permission> getPermissionsForCategory(String category);
}

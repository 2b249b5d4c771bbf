package com.calnolio.permission;

import java.util.Objects;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * The security manager of a database user session: grants exactly the permissions of the user's
 * permission store.
 */
public class DatabaseSecurityManager extends SecurityManager {

	@NotNull
	private final PermissionStore permissionStore;

	public DatabaseSecurityManager(@NotNull PermissionStore permissionStore) {
		this.permissionStore = Objects.requireNonNull(permissionStore);
	}

	@Override
	public boolean hasPermission(@NotNull Permission permission) {
		return permissionStore.grantsPermission(permission);
	}

	/**
	 * Whether the object is a permission the store grants (false for anything else), for
	 * collections of untyped permissions.
	 */
	public boolean hasPermission(Object permission) {
		return permission instanceof Permission && hasPermission((Permission) permission);
	}

	@NotNull
	@Override
	public java.util.Optional<PermissionStore> getPermissionStore() {
		return java.util.Optional.of(permissionStore);
	}
}

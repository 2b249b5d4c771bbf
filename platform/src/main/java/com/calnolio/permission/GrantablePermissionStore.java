package com.calnolio.permission;

import java.util.Collection;
import java.util.Map;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * The permissions an administrator may grant to others, by category; or all of them.
 */
public class GrantablePermissionStore extends PermissionStore {

	private static final long serialVersionUID = 1L;

	public GrantablePermissionStore(@NotNull Map<String, ? extends Collection<Permission>> permissionsByCategory, boolean hasAllPermissions) {
		super(permissionsByCategory.values().stream().flatMap(Collection::stream)::iterator, hasAllPermissions);
	}

	/** Lets the administrator grant every permission, or only those in the store. */
	public void setAllPermissions(boolean allPermissions) {
		setHasAllPermissions(allPermissions);
	}
}

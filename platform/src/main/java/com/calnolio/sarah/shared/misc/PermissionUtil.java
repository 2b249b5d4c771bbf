package com.calnolio.sarah.shared.misc;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the permissions of workspaces.
 */
public final class PermissionUtil {

	private PermissionUtil() {
	}

	/**
	 * The permission to change (write) or to see the workspace of the given permission group.
	 */
	@NotNull
	public static Permission getWorkspacePermissionFor(@NotNull SarahPermissions.WorkspacePermissionable permissions,
			boolean write) {
		return write ? permissions.getWriteWorkspacePermission() : permissions.getReadWorkspacePermission();
	}
}

package com.calnolio.sarah.shared.misc;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Permissions of the shared framework.
 */
public final class SarahPermissions {

	private SarahPermissions() {
	}

	/**
	 * A workspace element guarded by one permission to read and one to write.
	 */
	public interface WorkspacePermissionable {

		Permission getReadWorkspacePermission();

		Permission getWriteWorkspacePermission();
	}

	/**
	 * Access to the tree (section) with the given ID.
	 */
	public static final class TreePermissions {

		public static final String CATEGORY = "TreePermissions";

		private TreePermissions() {
		}

		@NotNull
		public static Permission create(long treeID, boolean write) {
			return Permission.createObjectPermission(treeID, write, CATEGORY);
		}
	}
}

/*
 * Holds a user group's own permissions in the inherited PermissionStore and links to the stores of
 * its parent groups. Grant checks and category listings fall back to those parents recursively, so
 * a group gets everything granted anywhere above it. The parent stores are added into this
 * object's own list, so later changes to the constructor's collection are not seen.
 */
package com.calnolio.user.shared.permission;

import com.calnolio.permission.PermissionStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * The permissions of a user group: its own and those of its parent groups.
 */
public class UserGroupPermissionStore extends PermissionStore implements ParentUserGroupsPermissionStoresOwner {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String groupName;
	/**
	 * Filled once in the constructor; the recursive lookups below require the group hierarchy to
	 * have no cycle.
	 */
	private final List<UserGroupPermissionStore> parentStores = new ArrayList<>();

	public UserGroupPermissionStore(@NotNull String groupName, @NotNull Iterable<Permission> permissions, boolean hasAllPermissions,
			@NotNull Collection<UserGroupPermissionStore> parentStores) {
		super(permissions, hasAllPermissions);
		this.groupName = Objects.requireNonNull(groupName);
		this.parentStores.addAll(parentStores);
	}

	@NotNull
	public String getGroupName() {
		return groupName;
	}

	@Override
	public boolean grantsPermission(@NotNull Permission permission) {
		// The group's own grant is checked first, then the parents in list order, stopping at the
		// first that grants. Example: group A with parent B, where only B grants P: super gives
		// false for A, B gives true, so A grants P.
		if (super.grantsPermission(permission)) {
			return true;
		}
		for (UserGroupPermissionStore parent : parentStores) {
			if (parent.grantsPermission(permission)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public UserGroupPermissionStore[] getParentUserGroupPermissionStoresWhichGrantsPermission(@NotNull Permission permission) {
		// Only direct parents are returned, but a parent counts as granting when any of its own
		// ancestors grants.
		return parentStores.stream().filter(parent -> parent.grantsPermission(permission)).toArray(UserGroupPermissionStore[]::new);
	}

	@Override
	public Set<Permission> getPermissionsForCategory(String category) {
		// The LinkedHashSet keeps the group's own permissions first, then each parent's in list
		// order, and drops any a parent repeats.
		Set<Permission> permissions = new LinkedHashSet<>();
		// The superclass iterator is called explicitly because this class's override of
		// getPermissionIterator would call back into this method.
		super.getPermissionIterator(category).forEachRemaining(permissions::add);
		for (UserGroupPermissionStore parent : parentStores) {
			permissions.addAll(parent.getPermissionsForCategory(category));
		}
		return permissions;
	}

	/** The held permissions of the category, also those the parent groups grant. */
	@Override
	public Iterator<Permission> getPermissionIterator(String category) {
		return getPermissionsForCategory(category).iterator();
	}

	@Override
	public String toString() {
		return groupName + ": " + super.toString();
	}
}

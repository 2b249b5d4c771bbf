package com.calnolio.permission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * The permissions held by a user or user group. A permission is granted where the store has
 * all permissions or holds a permission that implies it.
 */
public class PermissionStore implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<Permission> permissions = new LinkedHashSet<>();
	private boolean hasAllPermissions;

	public PermissionStore() {
	}

	public PermissionStore(Iterable<Permission> permissions, boolean hasAllPermissions) {
		for (Permission permission : permissions) {
			this.permissions.add(permission);
		}
		this.hasAllPermissions = hasAllPermissions;
	}

	public boolean hasAllPermissions() {
		return hasAllPermissions;
	}

	public void setHasAllPermissions(boolean hasAllPermissions) {
		this.hasAllPermissions = hasAllPermissions;
	}

	public void addPermission(@NotNull Permission permission) {
		permissions.add(permission);
	}

	public void removePermission(@NotNull Permission permission) {
		permissions.remove(permission);
	}

	/** Whether this store itself (not a group it belongs to) grants the permission. */
	public boolean grantsPermissionDirectly(@NotNull Permission permission) {
		if (hasAllPermissions) {
			return true;
		}
		for (Permission held : permissions) {
			if (held.equals(permission) || held.implies(permission)) {
				return true;
			}
		}
		return false;
	}

	public boolean grantsPermission(@NotNull Permission permission) {
		return grantsPermissionDirectly(permission);
	}

	/** Whether the permission can be changed here; not where the store has all permissions. */
	public boolean isEditable(@NotNull Permission permission) {
		return !hasAllPermissions;
	}

	/** The permissions held by this store itself. */
	public Iterator<Permission> getLocalPermissionsIterator() {
		return new ArrayList<>(permissions).iterator();
	}

	/** The held permissions of the category. */
	public Iterator<Permission> getPermissionIterator(String category) {
		List<Permission> result = new ArrayList<>();
		for (Permission permission : permissions) {
			if (category.equals(permission.getCategory())) {
				result.add(permission);
			}
		}
		return result.iterator();
	}

	/** The held permissions by their category. */
	public Map<String, Set<Permission>> getCategoryToPermissionsMap() {
		Map<String, Set<Permission>> result = new LinkedHashMap<>();
		for (Permission permission : permissions) {
			result.computeIfAbsent(permission.getCategory(), c -> new LinkedHashSet<>()).add(permission);
		}
		return result;
	}

	@Override
	public String toString() {
		return (hasAllPermissions ? "all permissions, " : "") + permissions;
	}
}

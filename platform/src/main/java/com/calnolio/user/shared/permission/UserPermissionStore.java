/*
 * Holds a user's own permissions and two roles, and links to the stores of the user groups the
 * user belongs to. Grant checks, category listings and editability combine the user's direct
 * permissions with what the groups grant through UserGroupPermissionStore's recursive lookups. The
 * roles play no part in that logic; they are only kept with getters and setters and start at
 * NO_ACCESS.
 */
package com.calnolio.user.shared.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * The permissions of a user: its own, those of the user groups it belongs to, and its roles.
 */
public class UserPermissionStore extends PermissionStore implements ParentUserGroupsPermissionStoresOwner {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the five-argument constructor fills this list; a store made with the no-argument
	 * constructor has no groups, so its answers come from its own permissions alone.
	 */
	private final List<UserGroupPermissionStore> parentUserGroupStores = new ArrayList<>();
	/**
	 * These defaults apply to the no-argument constructor; the other constructor overwrites both
	 * roles with its arguments, null included.
	 */
	private DatabaseAccessRole databaseAccessRole = DatabaseAccessRole.NO_ACCESS;
	private UserAdministrationRole userAdministrationRole = UserAdministrationRole.NO_ACCESS;

	public UserPermissionStore() {
	}

	public UserPermissionStore(Iterable<Permission> permissions, boolean hasAllPermissions,
			DatabaseAccessRole databaseAccessRole, UserAdministrationRole userAdministrationRole,
			Collection<UserGroupPermissionStore> parentUserGroupStores) {
		super(permissions, hasAllPermissions);
		this.databaseAccessRole = databaseAccessRole;
		this.userAdministrationRole = userAdministrationRole;
		this.parentUserGroupStores.addAll(parentUserGroupStores);
	}

	public DatabaseAccessRole getDatabaseAccessRole() {
		return databaseAccessRole;
	}

	public void setDatabaseAccessRole(DatabaseAccessRole databaseAccessRole) {
		this.databaseAccessRole = databaseAccessRole;
	}

	public UserAdministrationRole getUserAdministrationRole() {
		return userAdministrationRole;
	}

	public void setUserAdministrationRole(UserAdministrationRole userAdministrationRole) {
		this.userAdministrationRole = userAdministrationRole;
	}

	@Override
	public boolean grantsPermission(@NotNull Permission permission) {
		// The direct grant is checked first, then the groups; anyMatch stops at the first group
		// that grants.
		return grantsPermissionDirectly(permission)
				|| parentUserGroupStores.stream().anyMatch(store -> store.grantsPermission(permission));
	}

	@Override
	public UserGroupPermissionStore[] getParentUserGroupPermissionStoresWhichGrantsPermission(@NotNull Permission permission) {
		return parentUserGroupStores.stream().filter(store -> store.grantsPermission(permission))
				.toArray(UserGroupPermissionStore[]::new);
	}

	/** A permission granted by a parent group can't be changed for the user alone. */
	@Override
	public boolean isEditable(@NotNull Permission permission) {
		// Even when the superclass allows the edit, any group that grants the permission, directly
		// or through its own parents, makes the result false. Example: a permission the user holds
		// directly that group G also grants gives an array of length 1, so it is not editable.
		return super.isEditable(permission) && getParentUserGroupPermissionStoresWhichGrantsPermission(permission).length == 0;
	}

	@Override
	public Set<Permission> getPermissionsForCategory(String category) {
		Set<Permission> result = new LinkedHashSet<>();
		// The superclass iterator is used because this class's override would recurse into this
		// method; the user's own permissions come first, then each group's, without duplicates.
		super.getPermissionIterator(category).forEachRemaining(result::add);
		parentUserGroupStores.forEach(store -> result.addAll(store.getPermissionsForCategory(category)));
		return result;
	}

	/** The held permissions of the category, also those the groups grant. */
	@Override
	public Iterator<Permission> getPermissionIterator(String category) {
		return getPermissionsForCategory(category).iterator();
	}
}

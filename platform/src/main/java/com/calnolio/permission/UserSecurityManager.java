package com.calnolio.permission;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.SessionUser;
import com.calnolio.user.shared.misc.UserPermissions;

import ln.base_data.permission.Permission;

/**
 * The security manager of a logged-in user: it grants what the user's permission store grants. A
 * server administrator is a user whose store grants all permissions or the administrator permission.
 */
public class UserSecurityManager extends SecurityManager {

	/** Grants the administration of the server (backups, all time levels, ...). */
	public static final Permission SERVER_ADMINISTRATOR_PERMISSION = Permission.createPermission(true,
		"ServerAdministrator", "CustomizingPermissions");

	@NotNull
	private final SessionUser sessionUser;

	@NotNull
	private final PermissionStore permissionStore;

	public UserSecurityManager(@NotNull SessionUser sessionUser, @NotNull PermissionStore permissionStore) {
		this.sessionUser = Objects.requireNonNull(sessionUser, "sessionUser");
		this.permissionStore = Objects.requireNonNull(permissionStore, "permissionStore");
	}

	@NotNull
	public SessionUser getSessionUser() {
		return sessionUser;
	}

	@NotNull
	@Override
	public java.util.Optional<PermissionStore> getPermissionStore() {
		return java.util.Optional.of(permissionStore);
	}

	@Override
	public boolean hasPermission(@NotNull Permission permission) {
		return permissionStore.grantsPermission(permission);
	}

	public boolean isServerAdministrator() {
		return permissionStore.hasAllPermissions() || permissionStore.grantsPermission(SERVER_ADMINISTRATOR_PERMISSION);
	}

	/** By the user's role in the user administration. */
	@Override
	public boolean canObserveUserAndUserGroupsWorkspace() {
		com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole role = sessionUser.getUserAdministrationRole();
		return isServerAdministrator() || (role != null && role.isReadAccess());
	}

	/** By the user's role in the user administration. */
	@Override
	public boolean canEditUserAndUserGroupsWorkspace() {
		com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole role = sessionUser.getUserAdministrationRole();
		return isServerAdministrator() || (role != null && role.isWriteAccess());
	}

	/** An administrator may grant the permissions his grantable administrative permissions hold, others those they hold. */
	@Override
	public boolean canGrantPermission(@Nullable Permission permission) {
		if (sessionUser.getUserAdministrationRole() != UserAdministrationRole.ADMINISTRATOR || isServerAdministrator()) {
			return super.canGrantPermission(permission);
		}
		GrantablePermissionStore grantable = sessionUser.getGrantablePermissionStore();
		return permission != null && grantable != null && grantable.grantsPermission(permission);
	}

	/** Masters (and server administrators) may change masters and administrators. */
	@Override
	public boolean canEditAdministrativeUsers() {
		return isServerAdministrator() || sessionUser.getUserAdministrationRole() == UserAdministrationRole.MASTER;
	}

	/** Administrators need the permission to change e-mail addresses, masters have it. */
	@Override
	public boolean canChangeEmailManually() {
		return canEditAdministrativeUsers()
				|| (canEditUserAndUserGroupsWorkspace() && hasPermission(UserPermissions.EditEmailPermission));
	}

	/** Administrators need the permission to change the authentication, masters have it. */
	@Override
	public boolean canChangePasswordsManually() {
		return canEditAdministrativeUsers()
				|| (canEditUserAndUserGroupsWorkspace() && hasPermission(UserPermissions.EditAuthenticationOptions));
	}

	/** The password policy holds for all users: only those who may change masters may change it. */
	@Override
	public boolean canEditPasswordSecurity() {
		return canEditAdministrativeUsers();
	}

	@Override
	public String toString() {
		return "UserSecurityManager[" + sessionUser + "]";
	}
}

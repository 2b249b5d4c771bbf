package com.calnolio.permission;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides which permissions the current user holds. The manager of the current user is attached
 * to the thread that works for him (the client installs its user's for all threads); a thread without
 * one is granted nothing.
 */
public abstract class SecurityManager {

	private static final ThreadLocal<SecurityManager> ATTACHED = new ThreadLocal<>();

	/**
	 * Grants nothing; stands in on threads without an attached manager.
	 */
	private static final SecurityManager NOTHING_GRANTED = new SecurityManager() {
		@Override
		public boolean hasPermission(@NotNull Permission permission) {
			return false;
		}
	};

	/** The manager of the client process's user, for threads without an attached manager; never set on the server. */
	private static volatile SecurityManager clientManager;

	public abstract boolean hasPermission(@NotNull Permission permission);

	/** The permissions granted, where the manager keeps them as a store; empty otherwise. */
	@NotNull
	public java.util.Optional<PermissionStore> getPermissionStore() {
		return java.util.Optional.empty();
	}

	/** Whether the current user may see the users and user groups; nobody by default. */
	public boolean canObserveUserAndUserGroupsWorkspace() {
		return false;
	}

	/** Whether the current user may change the users and user groups; nobody by default. */
	public boolean canEditUserAndUserGroupsWorkspace() {
		return false;
	}

	/** Whether the current user may pass the permission on: only one he holds himself. */
	public boolean canGrantPermission(@Nullable Permission permission) {
		return permission != null && hasPermission(permission);
	}

	/** Whether the current user may change masters and administrators; nobody by default. */
	public boolean canEditAdministrativeUsers() {
		return false;
	}

	/** Whether the current user may set e-mail addresses of others by hand; nobody by default. */
	public boolean canChangeEmailManually() {
		return false;
	}

	/** Whether the current user may set passwords of others by hand; nobody by default. */
	public boolean canChangePasswordsManually() {
		return false;
	}

	/** Whether the current user may change the password policy; nobody by default. */
	public boolean canEditPasswordSecurity() {
		return false;
	}

	/**
	 * The manager attached to this thread, else the client's, else one that grants nothing.
	 */
	@NotNull
	public static SecurityManager current() {
		SecurityManager manager = ATTACHED.get();
		return manager != null ? manager : clientManager != null ? clientManager : NOTHING_GRANTED;
	}

	/** Makes the manager of the logged-in user the one of all threads of this client process (EDT and workers). */
	public static void installForClient(@NotNull SecurityManager securityManager) {
		clientManager = java.util.Objects.requireNonNull(securityManager);
	}

	/**
	 * The manager attached to this thread, or null.
	 */
	@Nullable
	public static SecurityManager getIfPresent() {
		return ATTACHED.get();
	}

	public static void attachSecurityManager(@NotNull SecurityManager securityManager) {
		ATTACHED.set(securityManager);
	}

	/**
	 * Attaches the given manager (e.g. one saved by {@link #getIfPresent()}); null detaches.
	 */
	public static void restoreToThread(@Nullable SecurityManager securityManager) {
		if (securityManager == null) {
			ATTACHED.remove();
		} else {
			ATTACHED.set(securityManager);
		}
	}
}

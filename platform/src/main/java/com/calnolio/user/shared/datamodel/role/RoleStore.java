/*
 * Holds a user's user-administration role and database-access role as an immutable pair in which
 * neither role may be null. Each set overload is chosen by the type of its argument. It returns a
 * new store with that one role replaced and leaves this store unchanged.
 */
package com.calnolio.user.shared.datamodel.role;

import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The roles of a user: in the user administration and for the database. Immutable; the setters
 * return a changed copy.
 */
public final class RoleStore implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final UserAdministrationRole userAdministrationRole;
	@NotNull
	private final DatabaseAccessRole databaseAccessRole;

	public RoleStore(@NotNull UserAdministrationRole userAdministrationRole, @NotNull DatabaseAccessRole databaseAccessRole) {
		// Both set methods also go through this constructor, so passing null to either of them
		// throws NullPointerException here.
		this.userAdministrationRole = Objects.requireNonNull(userAdministrationRole);
		this.databaseAccessRole = Objects.requireNonNull(databaseAccessRole);
	}

	@NotNull
	public UserAdministrationRole getUserAdministrationRole() {
		return userAdministrationRole;
	}

	@NotNull
	public DatabaseAccessRole getDatabaseAccessRole() {
		return databaseAccessRole;
	}

	@NotNull
	public RoleStore set(@NotNull UserAdministrationRole role) {
		return new RoleStore(role, databaseAccessRole);
	}

	@NotNull
	public RoleStore set(@NotNull DatabaseAccessRole role) {
		return new RoleStore(userAdministrationRole, role);
	}

	@Override
	public boolean equals(Object o) {
		// Comparing with == is enough because both fields are enum constants, and each constant
		// exists only once.
		return o instanceof RoleStore && ((RoleStore) o).userAdministrationRole == userAdministrationRole
				&& ((RoleStore) o).databaseAccessRole == databaseAccessRole;
	}

	@Override
	public int hashCode() {
		// This matches equals: stores that are equal hold the same constants and so get the same
		// hash.
		return 31 * userAdministrationRole.hashCode() + databaseAccessRole.hashCode();
	}

	@Override
	public String toString() {
		// For example, MASTER and EDITOR give "MASTER/EDITOR", since neither role enum overrides
		// toString.
		return userAdministrationRole + "/" + databaseAccessRole;
	}
}

/*
 * Holds one declared permission as an immutable, serializable value whose three parts must not be
 * null; the constructor throws a NullPointerException for any null part. Equality compares all
 * three parts.
 */
package com.calnolio.platform_api.permission;

import com.calnolio.api.permission.PermissionType;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A permission an app declares: its value (the name within the app), the label shown to users and
 * whether it grants reading or writing.
 */
public final class Permission implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String value;
	@NotNull
	private final String displayName;
	@NotNull
	private final PermissionType permissionType;

	public Permission(@NotNull String value, @NotNull String displayName, @NotNull PermissionType permissionType) {
		this.value = Objects.requireNonNull(value);
		this.displayName = Objects.requireNonNull(displayName);
		this.permissionType = Objects.requireNonNull(permissionType);
	}

	@NotNull
	public String value() {
		return value;
	}

	@NotNull
	public String displayName() {
		return displayName;
	}

	@NotNull
	public PermissionType permissionType() {
		return permissionType;
	}

	@Override
	public boolean equals(Object o) {
		// The label counts too, so two permissions that differ only in their display name are not
		// equal.
		return o instanceof Permission other && value.equals(other.value) && displayName.equals(other.displayName)
				&& permissionType == other.permissionType;
	}

	@Override
	public int hashCode() {
		// Leaves out the display name, which still gives equal permissions equal hashes;
		// permissions that differ only in their label share a hash.
		return Objects.hash(value, permissionType);
	}

	@Override
	public String toString() {
		// Shows the value and the type, without the label.
		return value + " (" + permissionType + ")";
	}
}

/*
 * Serializable value for a group, identified by its ref and carrying a name. Both are required,
 * and null is rejected with a NullPointerException naming the field.
 */
package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A group (the companies consolidated together) as seen through the consolidation API.
 */
public final class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final GroupRef ref;
	@NotNull
	private final String name;

	public Group(@NotNull GroupRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public GroupRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Group other && ref.equals(other.ref) && name.equals(other.name);
	}

	/**
	 * Hashes on the ref only. Equal groups share a ref, while two groups with the same ref but
	 * different names are unequal yet hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(ref);
	}

	@Override
	public String toString() {
		return "Group[" + ref() + ", " + name() + "]";
	}
}

/*
 * Abstract base for organization elements, holding the ref and name that every kind shares. Both
 * are required, and null is rejected with a NullPointerException naming the field.
 */
package com.calnolio.fi_api.organizationelement;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An element of the organization hierarchy as seen through the organization elements API.
 */
public abstract class OrganizationElement implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final OrganizationElementRef ref;
	@NotNull
	private final String name;

	protected OrganizationElement(@NotNull OrganizationElementRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public OrganizationElementRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	/**
	 * Requires the exact same runtime class, so elements of different kinds are never equal even
	 * with equal ref and name. The hash uses only the ref.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ref.equals(((OrganizationElement) o).ref)
				&& name.equals(((OrganizationElement) o).name);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}
}

/*
 * Immutable pair of a consolidation unit group reference and its name; the constructor rejects a
 * null for either, naming the missing argument.
 */
package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A group of consolidation units as seen through the consolidation API.
 */
public final class ConsolidationUnitGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ConsolidationUnitGroupRef ref;
	@NotNull
	private final String name;

	public ConsolidationUnitGroup(@NotNull ConsolidationUnitGroupRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public ConsolidationUnitGroupRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// A group with the same ref but another name is unequal, yet it hashes the same because
		// hashCode reads only the ref.
		return o instanceof ConsolidationUnitGroup other && ref.equals(other.ref) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ref);
	}

	@Override
	public String toString() {
		return "ConsolidationUnitGroup[" + ref() + ", " + name() + "]";
	}
}

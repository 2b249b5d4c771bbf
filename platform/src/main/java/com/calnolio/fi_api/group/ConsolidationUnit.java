/*
 * Immutable pair of a consolidation unit reference and its name, both null-checked with named
 * messages. Equality needs both fields to match.
 */
package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A consolidation unit as seen through the consolidation API.
 */
public final class ConsolidationUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ConsolidationUnitRef ref;
	@NotNull
	private final String name;

	public ConsolidationUnit(@NotNull ConsolidationUnitRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public ConsolidationUnitRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConsolidationUnit other && ref.equals(other.ref) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		// Objects.hash over the single ref gives 31 plus the ref's hash, so units that are equal
		// by ref and name always hash alike.
		return Objects.hash(ref);
	}

	@Override
	public String toString() {
		return "ConsolidationUnit[" + ref() + ", " + name() + "]";
	}
}

/*
 * Immutable pair of a consolidation scope reference and its name; the constructor rejects either
 * one if it is null.
 */
package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A consolidation scope (consolidation area) as seen through the consolidation API.
 */
public final class ConsolidationScope implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ConsolidationScopeRef ref;
	@NotNull
	private final String name;

	public ConsolidationScope(@NotNull ConsolidationScopeRef ref, @NotNull String name) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
	}

	@NotNull
	public ConsolidationScopeRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Both ref and name must match; a scope renamed under the same ref is not equal to the old
		// one.
		return o instanceof ConsolidationScope other && ref.equals(other.ref) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		// Objects.hash with one argument yields 31 plus the ref's hash rather than the ref's hash
		// itself, and it depends only on ref, which matches equals.
		return Objects.hash(ref);
	}

	@Override
	public String toString() {
		return "ConsolidationScope[" + ref() + ", " + name() + "]";
	}
}

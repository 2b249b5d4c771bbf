/*
 * Maps each consolidation unit of one scope to its ConsolidationUnitHistory, keyed by unit
 * reference and held in public final fields that the constructor null-checks. Equality covers the
 * scope ref and the whole map. hashCode and toString use only the scope ref, so printing does not
 * walk the map.
 */
package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.collection.map.IMap;

import org.jetbrains.annotations.NotNull;

/**
 * The consolidation histories of all units of one consolidation scope.
 */
public final class ConsolidationScopeHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final ConsolidationScopeRef consolidationScopeRef;
	@NotNull
	public final IMap<ConsolidationUnitRef, ConsolidationUnitHistory> consolidationUnitHistories;

	public ConsolidationScopeHistory(@NotNull ConsolidationScopeRef consolidationScopeRef,
			@NotNull IMap<ConsolidationUnitRef, ConsolidationUnitHistory> consolidationUnitHistories) {
		this.consolidationScopeRef = Objects.requireNonNull(consolidationScopeRef);
		this.consolidationUnitHistories = Objects.requireNonNull(consolidationUnitHistories);
	}

	@Override
	public boolean equals(Object o) {
		// A history whose map differs in even one unit entry is unequal, though it still hashes
		// the same.
		return o instanceof ConsolidationScopeHistory other && consolidationScopeRef.equals(other.consolidationScopeRef)
				&& consolidationUnitHistories.equals(other.consolidationUnitHistories);
	}

	@Override
	public int hashCode() {
		return consolidationScopeRef.hashCode();
	}

	@Override
	public String toString() {
		return "ConsolidationScopeHistory[" + consolidationScopeRef + "]";
	}
}

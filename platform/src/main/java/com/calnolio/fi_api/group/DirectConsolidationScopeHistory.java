/*
 * Serializable holder of consolidation scope histories keyed by scope ref and computed from direct
 * quotas only. The constructor rejects a null map with NullPointerException.
 */
package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.collection.map.IMap;

import org.jetbrains.annotations.NotNull;

/**
 * The consolidation histories of the scopes of a group computed from the direct quotas only.
 */
public final class DirectConsolidationScopeHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final IMap<ConsolidationScopeRef, ConsolidationScopeHistory> consolidationScopeHistories;

	public DirectConsolidationScopeHistory(@NotNull IMap<ConsolidationScopeRef, ConsolidationScopeHistory> consolidationScopeHistories) {
		this.consolidationScopeHistories = Objects.requireNonNull(consolidationScopeHistories);
	}

	/**
	 * Equality and hash both come from the map alone, so two holders with equal maps are equal and
	 * hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof DirectConsolidationScopeHistory other && consolidationScopeHistories.equals(other.consolidationScopeHistories);
	}

	@Override
	public int hashCode() {
		return consolidationScopeHistories.hashCode();
	}
}

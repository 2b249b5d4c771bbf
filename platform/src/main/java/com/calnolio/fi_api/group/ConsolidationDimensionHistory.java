/*
 * Groups the per-investment quota histories of one consolidation dimension in a map keyed by
 * element reference, exposed as public final fields. The constructor null-checks both fields.
 * Equality compares the dimension ref and the whole map, while hashCode and toString use only the
 * dimension ref.
 */
package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.collection.map.IMap;

import org.jetbrains.annotations.NotNull;

/**
 * The quota histories of all investments (elements) of one consolidation dimension.
 */
public final class ConsolidationDimensionHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final ConsolidationDimensionRef consolidationDimensionRef;
	@NotNull
	public final IMap<ConsolidationDimensionElementRef, ConsolidationDimensionElementHistory> consolidationDimensionElementHistories;

	public ConsolidationDimensionHistory(@NotNull ConsolidationDimensionRef consolidationDimensionRef,
			@NotNull IMap<ConsolidationDimensionElementRef, ConsolidationDimensionElementHistory> consolidationDimensionElementHistories) {
		this.consolidationDimensionRef = Objects.requireNonNull(consolidationDimensionRef);
		this.consolidationDimensionElementHistories = Objects.requireNonNull(consolidationDimensionElementHistories);
	}

	@Override
	public boolean equals(Object o) {
		// Two histories for the same dimension with different element maps are unequal but hash
		// alike, since hashCode ignores the map.
		return o instanceof ConsolidationDimensionHistory other && consolidationDimensionRef.equals(other.consolidationDimensionRef)
				&& consolidationDimensionElementHistories.equals(other.consolidationDimensionElementHistories);
	}

	@Override
	public int hashCode() {
		return consolidationDimensionRef.hashCode();
	}

	@Override
	public String toString() {
		return "ConsolidationDimensionHistory[" + consolidationDimensionRef + "]";
	}
}

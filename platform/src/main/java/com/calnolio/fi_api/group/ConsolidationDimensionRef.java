/*
 * Typed reference to a consolidation dimension that wraps an oid; the private constructor makes
 * outside callers create instances through of.
 */
package com.calnolio.fi_api.group;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a consolidation dimension.
 */
public final class ConsolidationDimensionRef extends Ref {

	private static final long serialVersionUID = 1L;

	private ConsolidationDimensionRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationDimensionRef of(long oid) {
		return new ConsolidationDimensionRef(oid);
	}
}

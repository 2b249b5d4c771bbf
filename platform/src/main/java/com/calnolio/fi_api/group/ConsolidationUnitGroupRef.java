/*
 * Typed reference to a group of consolidation units that wraps an oid; the private constructor
 * makes outside callers create instances through of.
 */
package com.calnolio.fi_api.group;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a group of consolidation units.
 */
public final class ConsolidationUnitGroupRef extends Ref {

	private static final long serialVersionUID = 1L;

	private ConsolidationUnitGroupRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationUnitGroupRef of(long oid) {
		return new ConsolidationUnitGroupRef(oid);
	}
}

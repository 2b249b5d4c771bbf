/*
 * Typed, serializable reference to a consolidation unit by its object id. Instances come only from
 * of, since the constructor is private.
 */
package com.calnolio.fi_api.group;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a consolidation unit.
 */
public final class ConsolidationUnitRef extends Ref {

	private static final long serialVersionUID = 1L;

	private ConsolidationUnitRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationUnitRef of(long oid) {
		return new ConsolidationUnitRef(oid);
	}
}

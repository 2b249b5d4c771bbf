package com.calnolio.fi_api.group;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a sub total of consolidation units.
 */
public final class ConsolidationUnitSubTotalRef extends Ref {

	private static final long serialVersionUID = 1L;

	private ConsolidationUnitSubTotalRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationUnitSubTotalRef of(long oid) {
		return new ConsolidationUnitSubTotalRef(oid);
	}
}

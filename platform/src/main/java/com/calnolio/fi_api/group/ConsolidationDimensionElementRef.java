package com.calnolio.fi_api.group;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an element of a consolidation dimension (an investment or shareholder).
 */
public final class ConsolidationDimensionElementRef extends Ref {

	private static final long serialVersionUID = 1L;

	private ConsolidationDimensionElementRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationDimensionElementRef of(long oid) {
		return new ConsolidationDimensionElementRef(oid);
	}
}

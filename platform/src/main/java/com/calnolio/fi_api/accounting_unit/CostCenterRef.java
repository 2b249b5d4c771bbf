/*
 * Typed reference to a single cost center, identified by its oid and obtainable only through the
 * static factory of.
 */
package com.calnolio.fi_api.accounting_unit;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a cost center.
 */
public final class CostCenterRef extends AccountingUnitRef {

	private static final long serialVersionUID = 1L;

	private CostCenterRef(long oid) {
		super(oid);
	}

	@NotNull
	public static CostCenterRef of(long oid) {
		return new CostCenterRef(oid);
	}
}

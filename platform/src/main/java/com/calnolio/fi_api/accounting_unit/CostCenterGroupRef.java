package com.calnolio.fi_api.accounting_unit;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a group of cost centers.
 */
public final class CostCenterGroupRef extends AccountingUnitRef {

	private static final long serialVersionUID = 1L;

	private CostCenterGroupRef(long oid) {
		super(oid);
	}

	@NotNull
	public static CostCenterGroupRef of(long oid) {
		return new CostCenterGroupRef(oid);
	}
}

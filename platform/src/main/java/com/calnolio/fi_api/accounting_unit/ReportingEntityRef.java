package com.calnolio.fi_api.accounting_unit;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a reporting entity (an accounting area).
 */
public final class ReportingEntityRef extends AccountingUnitRef {

	private static final long serialVersionUID = 1L;

	private ReportingEntityRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ReportingEntityRef of(long oid) {
		return new ReportingEntityRef(oid);
	}
}

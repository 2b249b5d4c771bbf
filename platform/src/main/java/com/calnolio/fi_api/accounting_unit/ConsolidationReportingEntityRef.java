/*
 * Typed reference to a consolidation reporting entity, identified only by its oid; the private
 * constructor makes of the only way to create one.
 */
package com.calnolio.fi_api.accounting_unit;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a consolidation reporting entity.
 */
public final class ConsolidationReportingEntityRef extends AccountingUnitRef {

	private static final long serialVersionUID = 1L;

	private ConsolidationReportingEntityRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationReportingEntityRef of(long oid) {
		return new ConsolidationReportingEntityRef(oid);
	}
}

package com.calnolio.fi_api.accounting_unit;

import com.calnolio.fi_api.common.Ref;

/**
 * A reference to an accounting unit: a reporting entity, a consolidation reporting entity, a cost
 * center or a cost center group.
 */
public abstract class AccountingUnitRef extends Ref {

	private static final long serialVersionUID = 1L;

	protected AccountingUnitRef(long oid) {
		super(oid);
	}
}

package com.calnolio.fi_api.values.query;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a financial value holder (a reporting entity or a cost center) in a query.
 */
public final class FinancialValueHolderRef extends Ref {

	private static final long serialVersionUID = 1L;

	private FinancialValueHolderRef(long oid) {
		super(oid);
	}

	@NotNull
	public static FinancialValueHolderRef of(long oid) {
		return new FinancialValueHolderRef(oid);
	}
}

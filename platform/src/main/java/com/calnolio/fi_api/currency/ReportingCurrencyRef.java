package com.calnolio.fi_api.currency;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a reporting currency (a currency values are translated into).
 */
public final class ReportingCurrencyRef extends Ref {

	private static final long serialVersionUID = 1L;

	/** Query constant: all target currencies. */
	static final ReportingCurrencyRef QUERY_ALL = new ReportingCurrencyRef(3L);
	/** Query constant: the default reporting currency. */
	static final ReportingCurrencyRef QUERY_DEFAULT = new ReportingCurrencyRef(4L);

	private ReportingCurrencyRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ReportingCurrencyRef of(long oid) {
		return new ReportingCurrencyRef(oid);
	}
}

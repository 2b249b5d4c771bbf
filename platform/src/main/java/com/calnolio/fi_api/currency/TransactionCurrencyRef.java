package com.calnolio.fi_api.currency;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a transaction currency.
 */
public final class TransactionCurrencyRef extends Ref {

	private static final long serialVersionUID = 1L;

	/** Query constant: all transaction currencies. */
	static final TransactionCurrencyRef QUERY_ALL = new TransactionCurrencyRef(1L);
	/** Query constant: the default transaction currency. */
	static final TransactionCurrencyRef QUERY_DEFAULT = new TransactionCurrencyRef(2L);

	private TransactionCurrencyRef(long oid) {
		super(oid);
	}

	@NotNull
	public static TransactionCurrencyRef of(long oid) {
		return new TransactionCurrencyRef(oid);
	}
}

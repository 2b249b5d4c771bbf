package com.calnolio.fi_api.transaction_type;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a transaction type.
 */
public final class TransactionTypeRef extends Ref {

	private static final long serialVersionUID = 1L;

	/** Constant below the reserved oid limit (see TransactionTypeApi). */
	public static final TransactionTypeRef QUERY_ALL = new TransactionTypeRef(1L);

	/** Constant below the reserved oid limit (see TransactionTypeApi). */
	public static final TransactionTypeRef QUERY_SALDO = new TransactionTypeRef(2L);

	/** Constant below the reserved oid limit (see TransactionTypeApi). */
	public static final TransactionTypeRef QUERY_START = new TransactionTypeRef(3L);

	/** Constant below the reserved oid limit (see TransactionTypeApi). */
	public static final TransactionTypeRef QUERY_VZ = new TransactionTypeRef(4L);

	/** Constant below the reserved oid limit (see TransactionTypeApi). */
	public static final TransactionTypeRef DEFAULT = new TransactionTypeRef(5L);

	/** Constant below the reserved oid limit (see TransactionTypeApi). */
	public static final TransactionTypeRef QUERY_DEFAULT = new TransactionTypeRef(6L);

	private TransactionTypeRef(long oid) {
		super(oid);
	}

	@NotNull
	public static TransactionTypeRef of(long oid) {
		return new TransactionTypeRef(oid);
	}
}

package com.calnolio.fi_api.transaction_type;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a transaction type category.
 */
public final class TransactionTypeCategoryRef extends Ref {

	private static final long serialVersionUID = 1L;

	/** Constant below the reserved oid limit (see TransactionTypeApi). */
	public static final TransactionTypeCategoryRef NONE = new TransactionTypeCategoryRef(7L);

	private TransactionTypeCategoryRef(long oid) {
		super(oid);
	}

	@NotNull
	public static TransactionTypeCategoryRef of(long oid) {
		return new TransactionTypeCategoryRef(oid);
	}
}

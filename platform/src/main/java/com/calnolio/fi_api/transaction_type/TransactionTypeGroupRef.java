/*
 * Typed reference to a transaction type group that only hands its oid to Ref; the static factory
 * of builds each instance.
 */
package com.calnolio.fi_api.transaction_type;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a group of transaction types.
 */
public final class TransactionTypeGroupRef extends Ref {

	private static final long serialVersionUID = 1L;

	private TransactionTypeGroupRef(long oid) {
		super(oid);
	}

	@NotNull
	public static TransactionTypeGroupRef of(long oid) {
		return new TransactionTypeGroupRef(oid);
	}
}

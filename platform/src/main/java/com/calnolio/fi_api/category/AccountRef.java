/*
 * Typed reference to an account by object id, created only through of because the constructor is
 * private.
 */
package com.calnolio.fi_api.category;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an account.
 */
public final class AccountRef extends CategoryRef {

	private static final long serialVersionUID = 1L;

	private AccountRef(long oid) {
		super(oid);
	}

	@NotNull
	public static AccountRef of(long oid) {
		return new AccountRef(oid);
	}
}

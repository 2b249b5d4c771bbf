package com.calnolio.fi_api.ledger;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a ledger (general ledger, subledger, statistical ledger or schedule).
 */
public final class LedgerRef extends Ref {

	private static final long serialVersionUID = 1L;

	private LedgerRef(long oid) {
		super(oid);
	}

	@NotNull
	public static LedgerRef of(long oid) {
		return new LedgerRef(oid);
	}
}

package com.calnolio.fi_api.partner;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a group of partners.
 */
public final class PartnerGroupRef extends PartnerRef {

	private static final long serialVersionUID = 1L;

	private PartnerGroupRef(long oid) {
		super(oid);
	}

	@NotNull
	public static PartnerGroupRef of(long oid) {
		return new PartnerGroupRef(oid);
	}
}

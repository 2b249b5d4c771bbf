package com.calnolio.fi_api.partner;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a partner item (a single partner).
 */
public final class PartnerItemRef extends PartnerRef {

	private static final long serialVersionUID = 1L;

	/** Constant below the reserved oid limit (see PartnerApi): all partners. */
	public static final PartnerItemRef QUERY_ALL = new PartnerItemRef(8L);
	/** Constant below the reserved oid limit (see PartnerApi): the default partner item. */
	public static final PartnerItemRef DEFAULT_ITEM = new PartnerItemRef(9L);

	private PartnerItemRef(long oid) {
		super(oid);
	}

	@NotNull
	public static PartnerItemRef of(long oid) {
		return new PartnerItemRef(oid);
	}
}

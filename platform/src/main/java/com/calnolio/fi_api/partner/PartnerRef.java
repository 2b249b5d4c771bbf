package com.calnolio.fi_api.partner;

import com.calnolio.fi_api.common.Ref;

/**
 * A reference to a partner element: a partner item or a partner group.
 */
public abstract class PartnerRef extends Ref {

	private static final long serialVersionUID = 1L;

	protected PartnerRef(long oid) {
		super(oid);
	}
}

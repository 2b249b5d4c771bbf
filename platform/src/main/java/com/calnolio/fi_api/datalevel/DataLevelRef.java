package com.calnolio.fi_api.datalevel;

import com.calnolio.fi_api.common.Ref;

/**
 * A reference to a data level (the actual values or a planning).
 */
public abstract class DataLevelRef extends Ref {

	private static final long serialVersionUID = 1L;

	protected DataLevelRef(long oid) {
		super(oid);
	}
}

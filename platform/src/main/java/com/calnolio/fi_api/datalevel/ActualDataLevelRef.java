package com.calnolio.fi_api.datalevel;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to the data level of the actual values.
 */
public final class ActualDataLevelRef extends DataLevelRef {

	private static final long serialVersionUID = 1L;

	private ActualDataLevelRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ActualDataLevelRef of(long oid) {
		return new ActualDataLevelRef(oid);
	}
}

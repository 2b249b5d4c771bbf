package com.calnolio.fi_api.common;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an identifiable of no particular kind (e.g. a placeholder).
 */
public final class GenericIdentifiableRef extends Ref {

	private static final long serialVersionUID = 1L;

	private GenericIdentifiableRef(long oid) {
		super(oid);
	}

	@NotNull
	public static GenericIdentifiableRef of(long oid) {
		return new GenericIdentifiableRef(oid);
	}
}

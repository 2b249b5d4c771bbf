/*
 * Typed reference to a calculated category element by object id. Refs compare by class and oid, so
 * CalculatedCategoryRef.of(7) is not equal to AccountRef.of(7).
 */
package com.calnolio.fi_api.category;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a calculated category element.
 */
public final class CalculatedCategoryRef extends CategoryRef {

	private static final long serialVersionUID = 1L;

	private CalculatedCategoryRef(long oid) {
		super(oid);
	}

	@NotNull
	public static CalculatedCategoryRef of(long oid) {
		return new CalculatedCategoryRef(oid);
	}
}

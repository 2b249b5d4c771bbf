package com.calnolio.fi_api.category;


import org.jetbrains.annotations.NotNull;

/**
 * A reference to a category element that refers to another one (a reference position).
 */
public final class ReferencedCategoryRef extends CategoryRef {

	private static final long serialVersionUID = 1L;

	private ReferencedCategoryRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ReferencedCategoryRef of(long oid) {
		return new ReferencedCategoryRef(oid);
	}
}

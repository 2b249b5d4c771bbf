package com.calnolio.fi_api.category;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an item (position) of a category.
 */
public final class ItemRef extends CategoryRef {

	private static final long serialVersionUID = 1L;

	private ItemRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ItemRef of(long oid) {
		return new ItemRef(oid);
	}
}

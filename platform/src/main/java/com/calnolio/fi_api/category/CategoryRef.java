package com.calnolio.fi_api.category;

import com.calnolio.fi_api.common.Ref;

/**
 * A reference to an element of a category (chart of accounts): an account, an item, a
 * calculated or a referenced category.
 */
public abstract class CategoryRef extends Ref {

	private static final long serialVersionUID = 1L;

	protected CategoryRef(long oid) {
		super(oid);
	}
}

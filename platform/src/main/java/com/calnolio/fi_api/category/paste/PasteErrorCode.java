package com.calnolio.fi_api.category.paste;

/**
 * Why pasting a category element needs confirmation or failed. A caller repeats a paste with the
 * codes it accepts, so these checks are skipped then.
 */
public enum PasteErrorCode {
	/** Nothing to report. */
	NO_ERROR,
	/** The target already has an element of that name. */
	NAME_ALREADY_IN_USE,
	/** Source and target have different account types. */
	DIFFERING_ACCOUNT_TYPES,
	/** The view values would be inverted. */
	INVERT_VIEW_VALUES,
	/** The transaction categories of the old and new parent position differ. */
	PARENT_POSITION_TRANSACTION_CATEGORY_DIFFER
}

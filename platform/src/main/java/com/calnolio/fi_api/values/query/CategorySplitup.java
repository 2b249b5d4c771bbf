package com.calnolio.fi_api.values.query;

/**
 * How a query splits the values of a category element.
 */
public enum CategorySplitup {
	/** No split: the value of the element itself. */
	NONE,
	/** Split a position into its accounts. */
	SplitUpByAccount
}

package com.calnolio.fi_api.values.query;

/**
 * How a query splits values by partner.
 */
public enum PartnerSplitup {
	/** No split. */
	NONE,
	/** Split into the partner items. */
	SPLIT_UP_BY_PARTNER
}

package com.calnolio.fi_api.accountinginfo;

/**
 * How a consolidation unit is included in the consolidation.
 */
public enum AccountingMethod {
	/** Not consolidated. */
	NONE,
	/** Full consolidation. */
	FULL,
	/** Proportional consolidation. */
	PROPORTIONAL,
	/** Equity method. */
	EQUITY
}

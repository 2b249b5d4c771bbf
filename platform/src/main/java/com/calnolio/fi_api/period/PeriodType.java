package com.calnolio.fi_api.period;

/**
 * How the values of a category element relate to periods.
 */
public enum PeriodType {
	/** No period relation. */
	NONE,
	/** The values are the transactions of the period. */
	TRANSACTION_FIGURE,
	/** The values are balances carried forward into the next year. */
	BALANCE_WITH_CARRY_FORWARD,
	/** The values are balances not carried forward. */
	BALANCE_WITHOUT_CARRY_FORWARD
}

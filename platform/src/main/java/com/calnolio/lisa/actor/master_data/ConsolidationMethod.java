package com.calnolio.lisa.actor.master_data;

/**
 * How an investment is consolidated according to the master data.
 */
public enum ConsolidationMethod {
	FULL_CONSOLIDATION,
	PROPORTIONAL_CONSOLIDATION,
	EQUITY_METHOD,
	NOT_INCLUDED
}

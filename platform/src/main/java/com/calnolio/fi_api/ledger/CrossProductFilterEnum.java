package com.calnolio.fi_api.ledger;

/**
 * The kinds of ledgers cross product filters can be given for.
 */
public enum CrossProductFilterEnum {
	GENERAL_LEDGER, SUB_LEDGERS, STATISTIC_BOOKS, SCHEDULES
}

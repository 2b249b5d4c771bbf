package com.calnolio.fi_api.values.query;

/**
 * How a query splits values by transaction type.
 */
public enum TransactionTypeSplitup {
	/** No split. */
	NONE,
	/** Split into the transaction types. */
	SplitUpByTransactionType,
	/** Split into the transaction type groups. */
	SplitUpByTransactionTypeGroup
}

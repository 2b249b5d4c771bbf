package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collection;

/**
 * Value holder that provides the transaction types affecting its value.
 */
public interface ValueAffectingTransactionTypesProvider extends ValueHolder {

	/**
	 * Returns the transaction types that affect this holder's value.
	 */
	Collection<TransactionType> fetchValueAffectingTransactionTypes();

}

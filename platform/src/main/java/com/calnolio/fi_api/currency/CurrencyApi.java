package com.calnolio.fi_api.currency;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.common.NamedRef;

/**
 * Actor API for currencies: the transaction currencies (in which values are booked) and the
 * reporting currencies (into which they are translated).
 */
public interface CurrencyApi {

	/**
	 * Query constant standing for all transaction currencies (its oid lies below the reserved
	 * limit, so it never names a real element).
	 */
	static TransactionCurrencyRef queryAllTransactionCurrencies() {
		return TransactionCurrencyRef.QUERY_ALL;
	}

	/** Query constant standing for the default transaction currency. */
	static TransactionCurrencyRef queryDefaultTransactionCurrency() {
		return TransactionCurrencyRef.QUERY_DEFAULT;
	}

	/** Query constant standing for the default reporting currency. */
	static ReportingCurrencyRef queryDefaultReportingCurrency() {
		return ReportingCurrencyRef.QUERY_DEFAULT;
	}

	/** Query constant standing for all target (reporting) currencies. */
	static ReportingCurrencyRef queryAllTargetCurrencies() {
		return ReportingCurrencyRef.QUERY_ALL;
	}

	Promise<TransactionCurrencyRef> newTransactionCurrency(String id, int numberOfDecimalPlaces);
	Promise<com.calnolio.fi_api.currency.TransactionCurrency> lookupTransactionCurrency(TransactionCurrencyRef transactionCurrencyRef);
	Promise<ReportingCurrency> lookupReportingCurrency(ReportingCurrencyRef reportingCurrencyRef);
	Promise<IList<com.calnolio.fi_api.currency.TransactionCurrency>> transactionCurrencyList();
	ObservePromise<RTree<NamedRef>> transactionCurrencyTree();
	ObservePromise<RTree<NamedRef>> reportingCurrencyTree();
}


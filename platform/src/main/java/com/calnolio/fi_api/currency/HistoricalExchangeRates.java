/*
 * Holds the historical exchange rates as one final map from an ExchangeRateQueryKey (month, unit,
 * transaction currency, account and transaction type) to the list of rates for that key. Callers
 * read the map through keyToExchangeRatesMap and look up a key themselves. Equality, hashing and
 * the string form all delegate to that map.
 */
package com.calnolio.fi_api.currency;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The historical exchange rates of a group: for each month, consolidation unit, transaction currency, account
 * and transaction type the rates into the reporting currencies.
 */
public final class HistoricalExchangeRates implements Serializable {

	private static final long serialVersionUID = 1L;

	/** What historical rates are looked up by. */
	public record ExchangeRateQueryKey(@NotNull MonthOfYear month, @NotNull ConsolidationUnitRef consolidationUnit,
			@NotNull TransactionCurrencyRef transactionCurrency, @NotNull AccountRef accountRef,
			@NotNull TransactionTypeRef transactionTypeRef) implements Serializable {
	}

	@NotNull
	private final IMap<ExchangeRateQueryKey, IList<ExchangeRate>> keyToExchangeRates;

	public HistoricalExchangeRates(@NotNull IMap<ExchangeRateQueryKey, IList<ExchangeRate>> keyToExchangeRates) {
		// A null map fails here with a NullPointerException, so the other methods use the field
		// without a null check.
		this.keyToExchangeRates = Objects.requireNonNull(keyToExchangeRates);
	}

	@NotNull
	public IMap<ExchangeRateQueryKey, IList<ExchangeRate>> keyToExchangeRatesMap() {
		return keyToExchangeRates;
	}

	@Override
	public boolean equals(Object o) {
		// Two instances are equal exactly when their maps are equal; a null argument fails the
		// instanceof test and yields false.
		return o instanceof HistoricalExchangeRates && ((HistoricalExchangeRates) o).keyToExchangeRates.equals(keyToExchangeRates);
	}

	@Override
	public int hashCode() {
		return keyToExchangeRates.hashCode();
	}

	@Override
	public String toString() {
		return "HistoricalExchangeRates" + keyToExchangeRates;
	}
}

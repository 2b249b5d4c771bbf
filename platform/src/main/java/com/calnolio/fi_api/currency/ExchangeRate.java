package com.calnolio.fi_api.currency;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The rate at which amounts of a transaction currency are converted into a reporting currency.
 */
public record ExchangeRate(@NotNull TransactionCurrencyRef transactionCurrency, @NotNull ReportingCurrencyRef reportingCurrency,
		double exchangeRate) implements Serializable {
}

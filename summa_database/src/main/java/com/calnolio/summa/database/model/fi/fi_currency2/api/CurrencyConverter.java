/*
 * Converts an amount held as a long in transaction-currency minor units into a display-currency
 * long value.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import ln.imdb.Persistent;

@Persistent
public interface CurrencyConverter {

    long calculateDisplayValue(long pMinorUnitsOfTransactionCurrency, TransactionCurrency pFromCurrencyUnit, DisplayCurrency pToCurrencyUnit);

}

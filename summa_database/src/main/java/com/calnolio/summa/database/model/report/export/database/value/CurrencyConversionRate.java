/*
 * Contract for recording one conversion rate pair per transaction currency, display currency, time
 * level and month; the relational implementation stores the annual rate as its duration rate next
 * to the instant rate.
 */
package com.calnolio.summa.database.model.report.export.database.value;

import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

public interface CurrencyConversionRate {
	void insertRate(TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency, TimeLevel mappingTimeLevel, Month firstMonth, double instantCurrencyRate, double annualCurrencyRate) throws DBExportException;
}

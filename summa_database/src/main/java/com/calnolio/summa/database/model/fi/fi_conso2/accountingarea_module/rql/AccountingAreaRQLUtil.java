/*
 * Converts an area's currency conversions to and from RQL exchange-rate-table messages. For
 * reading, a lazy iterator yields every active conversion marked enabled, then every inactive one
 * marked disabled. For updating, each submitted table is resolved by object ID, and the collected
 * list is handed to the area's currency support in one call.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message._AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.CurrencyConversionRQLCapable;

import java.util.ArrayList;
import java.util.Iterator;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotFoundException;

public class AccountingAreaRQLUtil {
	
	public static Iterator<_AccountingAreaRQLCapable.Read.ExchangeRateTables> getExchangeTablesIteratorForRead(final FinancialArea financialArea, final _AccountingAreaRQLCapable.Read.ExchangeRateTables exchangeRateTables) {
		return new Iterator<_AccountingAreaRQLCapable.Read.ExchangeRateTables>() {
			// One message object is reused: every next call overwrites and returns this same
			// instance, so a caller must consume each result before advancing.
			_AccountingAreaRQLCapable.Read.ExchangeRateTables tables = exchangeRateTables;
			Iterator<CurrencyConversion> activeConversions = financialArea.getCurrencySupport().getActiveCurrencyConversions().iterator();
			Iterator<CurrencyConversion> inactiveConversions = financialArea.getCurrencySupport().getInactiveCurrencyConversions().iterator();

			@Override
			public _AccountingAreaRQLCapable.Read.ExchangeRateTables next() {
				// Active conversions are drained first; with two active and one inactive
				// conversion, the sequence is enabled, enabled, disabled.
				if (activeConversions.hasNext()) {
					CurrencyConversion conversion = activeConversions.next();
					tables.setExchangeRateTable(conversion);
					tables.setEnabled(true);
				} else {
					CurrencyConversion conversion = inactiveConversions.next();
					tables.setExchangeRateTable(conversion);
					tables.setEnabled(false);
				}
				return tables;
			}
			
			@Override
			public boolean hasNext() {
				return activeConversions.hasNext() || inactiveConversions.hasNext();
			}
		};
		
	}

	public static void updateAccountingAreaExchangeRates(final AccountingArea area, final _AccountingAreaRQLCapable.Update.ExchangeRateTables exchangeRateTables) throws ResourceException {
		
		ArrayList<CurrencyConversion> resultList = new ArrayList<>();
		
		// Entries are collected in submission order, and nothing reaches the area until every ID
		// has resolved. An unknown ID therefore aborts the whole update with
		// ResourceNotFoundException and leaves the area's conversions untouched.
		while (exchangeRateTables.next()) {
			CurrencyConversionRQLCapable exchangeRateTable = exchangeRateTables.getExchangeRateTable();
			
			CurrencyConversion conversion;
			try {
				conversion = (CurrencyConversion) IdentifiableManager.current().getIdentifiable(exchangeRateTable.getObjectID());
			} catch (IdentifiableNotFoundException e) {
				throw ResourceNotFoundException.identifiableNotFound(exchangeRateTable.getObjectID());
			}
			
			resultList.add(conversion);
		}
		
		area.getCurrencySupport().setCurrencyConversions(resultList);
	}
}

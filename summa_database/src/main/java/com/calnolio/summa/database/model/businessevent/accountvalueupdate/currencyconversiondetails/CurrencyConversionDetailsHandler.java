/*
 * Serves conversion data for one fixed transaction currency: each rate request adds that currency
 * and is passed to a private RatesMap, which caches the rate arrays by time level and display
 * currency. Conversion method managers come from an inner map keyed by the object ID of the active
 * conversion. The currency is fixed per instance and absent from the cache keys, so a handler and
 * its caches must stay tied to a single currency.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails;

import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyConversionMethodManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

/**
 * Utility class to get Currency Conversion rates and the CurrencyConversionMethodManager for a specific transaction currency.
 */
final class CurrencyConversionDetailsHandler {
    /**
     * Cache keys also leave out the financial area, so a handler called with a different area
     * would still return rates cached for the first one.
     */
    private final RatesMap ratesMap = new RatesMap();
    private final CurrencyConversionMethodsMap methodsMap = new CurrencyConversionMethodsMap();
    private final TransactionCurrency currency;

    CurrencyConversionDetailsHandler(TransactionCurrency currency) {
        this.currency = currency;
    }

    double[] getEndRates(FinancialArea financialArea, TimeLevel timeLevel, DisplayCurrency displayCurrency) {
        return ratesMap.getEndRates(financialArea, timeLevel, currency, displayCurrency);
    }

    double[] getAverageRates(FinancialArea financialArea, TimeLevel timeLevel, DisplayCurrency displayCurrency) {
        return ratesMap.getAverageRates(financialArea, timeLevel, currency, displayCurrency);
    }

    double[] getYearToDateRates(FinancialArea financialArea, TimeLevel timeLevel, DisplayCurrency displayCurrency) {
        return ratesMap.getYearToDateRates(financialArea, timeLevel, currency, displayCurrency);
    }

    CurrencyConversionMethodManager getConversionMethodManager(FinancialArea financialArea, DisplayCurrency displayCurrency) {
        return methodsMap.getOrCreate(financialArea, currency, displayCurrency);
    }

    int getLastRelevantPeriodEndIndex(FinancialArea financialArea, TimeLevel timeLevel, DisplayCurrency displayCurrency) {
        return ratesMap.getLastRelevantPeriodEndIndex(financialArea, timeLevel, currency, displayCurrency);
    }

    /**
     * Caches one manager per conversion object, so display currencies that resolve to the same
     * active conversion share a manager.
     */
    private static class CurrencyConversionMethodsMap {
        final MutableLongObjectMap<CurrencyConversionMethodManager> managersByConversionId = new LongObjectHashMap<>();

        CurrencyConversionMethodManager getOrCreate(FinancialArea financialArea, TransactionCurrency currency, DisplayCurrency displayCurrency) {
            // The conversion is looked up on every call, even when a manager already exists, and
            // findConversion throws IllegalStateException when no active conversion exists.
            CurrencyConversion conversion = CurrencyConversionDetailsUtil.findConversion(currency, displayCurrency, financialArea);

            long objectID = conversion.getObjectID();
            CurrencyConversionMethodManager manager = managersByConversionId.get(objectID);

            if (manager == null) {
                manager = new CurrencyConversionMethodManager(conversion);
                managersByConversionId.put(objectID, manager);
            }

            return manager;
        }
    }

}

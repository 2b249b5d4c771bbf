package com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails;

import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyConversionMethodManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.HashMap;
import java.util.Map;

import ln.base_util.Util;

/**
 * Provides cached conversion rates and conversion method managers of a financial area, with one handler per active
 * transaction currency. Identity conversions yield a rate of 1 or an empty rates array.
 */
public class CurrencyConversionDetailsManager {

    /**
     * Returned for identity pairs; getRate reads a zero-length array as rate 1, and its length of
     * 0 means callers cannot write into it.
     */
    private final double[] emptyRates = new double[0];

    /**
     * Filled only with the currencies active when this manager is built. Any other transaction
     * currency gets null from get, so the non-identity paths throw a NullPointerException.
     */
    private final Map<TransactionCurrency, CurrencyConversionDetailsHandler> handlers = new HashMap<>();

    private final FinancialArea area;

    public CurrencyConversionDetailsManager(FinancialArea area) {
        this.area = area;
        for (TransactionCurrency currency : area.getCurrencySupport().getAllActiveTransactionCurrencies()) {
            handlers.put(currency, new CurrencyConversionDetailsHandler(currency));
        }
    }

    /**
     * Retrieves the end rate for converting a transaction currency to a display currency for the given period.
     *
     * @param timeLevel           Time level
     * @param periodID            Period index in that time level
     * @param transactionCurrency Source currency
     * @param displayCurrency     Target currency
     * @return Currency conversion factor
     */
    public double getEndRate(TimeLevel timeLevel, int periodID,
                             TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency) {

        // Identity pairs never reach the handlers, so no conversion has to exist for them.
        if (isIdentity(transactionCurrency, displayCurrency)) {
            return 1d;
        }

        double[] endRates = handlers.get(transactionCurrency).getEndRates(area, timeLevel, displayCurrency);
        return CurrencyConversionDetailsUtil.getRate(endRates, periodID);

    }

    /**
     * Retrieves the average rate for converting a transaction currency to a display currency for the given period.
     *
     * @param timeLevel           Time level
     * @param periodID            Period index in that time level
     * @param transactionCurrency Source currency
     * @param displayCurrency     Target currency
     * @return Currency conversion factor
     */
    public double getAverageRate(TimeLevel timeLevel, int periodID,
                                 TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency) {

        if (isIdentity(transactionCurrency, displayCurrency)) {
            return 1;
        }


        double[] averageRates = handlers.get(transactionCurrency).getAverageRates(area, timeLevel, displayCurrency);
        return CurrencyConversionDetailsUtil.getRate(averageRates, periodID);

    }

    /**
     * Identity returns the shared empty array rather than an array of ones, and callers see length
     * 0.
     */
    public double[] getPeriodEndRates(TimeLevel timeLevel, TransactionCurrency currency, DisplayCurrency displayCurrency) {
        if (isIdentity(currency, displayCurrency)) {
            return emptyRates;
        }
        return handlers.get(currency).getEndRates(area, timeLevel, displayCurrency);
    }

    public int getLastRelevantPeriodEndIndex(TimeLevel timeLevel,
                                             TransactionCurrency currency, DisplayCurrency displayCurrency) {
        return handlers.get(currency).getLastRelevantPeriodEndIndex(area, timeLevel, displayCurrency);
    }

    public double[] getAverageRates(TimeLevel timeLevel, TransactionCurrency currency, DisplayCurrency displayCurrency) {
        if (isIdentity(currency, displayCurrency)) {
            return emptyRates;
        }
        return handlers.get(currency).getAverageRates(area, timeLevel, displayCurrency);
    }

    public double[] getYearToDateRates(TimeLevel timeLevel, TransactionCurrency currency, DisplayCurrency displayCurrency) {
        if (isIdentity(currency, displayCurrency)) {
            return emptyRates;
        }
        return handlers.get(currency).getYearToDateRates(area, timeLevel, displayCurrency);
    }

    public CurrencyConversionMethodManager getCurrencyConversionMethodManager(TransactionCurrency currency,
                                                                              DisplayCurrency displayCurrency) {

        // A method manager exists only for a real conversion, so an identity pair is rejected
        // instead of answered with a dummy.
        if (isIdentity(currency, displayCurrency)) {
            throw new IllegalArgumentException(
                    "snh: the given transaction currency " + currency.getNameAsString() + " is equal"
                            + " to the given display currrency " + displayCurrency.getNameAsString());
        }

        return handlers.get(currency).getConversionMethodManager(area, displayCurrency);
    }

    /**
     * Calculates the rounded display value, scaled by the difference of the comma places.
     *
     * @return rounded display value
     */
    public static long calculateDisplayValue(double beginDisplayValue, long periodSum, int periodSumCommaPlaces, int displayValueCommaPlaces) {
        // Example: beginDisplayValue 1.5 and periodSum 12345 with 2 comma places, shown with 3,
        // gives 1.5 * 12345 * 10 = 185175 before rounding.
        return CurrencyConversionDetailsUtil
                .calculateDisplayValue(beginDisplayValue, periodSum, periodSumCommaPlaces, displayValueCommaPlaces);
    }

    /**
     * A pair is identity when the transaction currency already displays in the target currency, or
     * when it is a technical transaction currency, whatever the target.
     */
    private boolean isIdentity(TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency) {
        if (Util.equals(transactionCurrency.getDisplayCurrency(), displayCurrency)) {
            return true;
        }
        return transactionCurrency.isTechnicalTransactionCurrency();
    }

}

/*
 * Lazily caches the end, average and year-to-date rate arrays of one transaction currency's active
 * conversions, keyed by time level and display currency object IDs. It also caches the last period
 * index at which any of those arrays still changes. On a miss, the conversion is resolved through
 * CurrencyConversionDetailsUtil.findConversion and its array is stored, and later calls return
 * that same array. Every method first writes the IDs into one shared lookup key and stores only
 * copies of it, so calls on different threads would overwrite each other's key between init and
 * get.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails;

import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.collections.api.block.function.primitive.IntFunction0;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;
import org.jetbrains.annotations.NotNull;

final class RatesMap {

    // reused for lookups; a copy is stored when a new entry is put
    private final TimeLevelAndDisplayCurrencyKey lookupKey = new TimeLevelAndDisplayCurrencyKey();

    private final Map<TimeLevelAndDisplayCurrencyKey, double[]> endRatesCache = new HashMap<>();
    private final Map<TimeLevelAndDisplayCurrencyKey, double[]> averageRatesCache = new HashMap<>();
    private final Map<TimeLevelAndDisplayCurrencyKey, double[]> yearToDateRatesCache = new HashMap<>();
    private final ObjectIntHashMap<TimeLevelAndDisplayCurrencyKey> lastIndexCache = new ObjectIntHashMap<>();


    @NotNull double[] getEndRates(final FinancialArea financialArea,
                        final TimeLevel timeLevel, final TransactionCurrency currency, final DisplayCurrency displayCurrency) {

        double[] endRates;

        // the arrays are cached per time level and display currency
        lookupKey.init(timeLevel, displayCurrency);
        endRates = endRatesCache.get(lookupKey);
        if (endRates == null) {
            endRates = CurrencyConversionDetailsUtil.findConversion(currency, displayCurrency, financialArea).getEndRates(timeLevel);
            // A copy is stored because the next call reinitialises lookupKey; storing it directly
            // would change the key of an entry already in the map.
            endRatesCache.put(lookupKey.copy(), endRates);
        }
        // The cached array itself is returned, not a copy, so a caller changing its elements
        // changes what later calls see.
        return endRates;
    }

    double[] getAverageRates(
            final FinancialArea financialArea,
            final TimeLevel timeLevel, final TransactionCurrency currency, final DisplayCurrency displayCurrency) {

        lookupKey.init(timeLevel, displayCurrency);
        double[] averageRates = averageRatesCache.get(lookupKey);
        if (averageRates == null) {
            averageRates = CurrencyConversionDetailsUtil.findConversion(currency, displayCurrency, financialArea).getAverageRates(timeLevel);
            averageRatesCache.put(lookupKey.copy(), averageRates);
        }
        return averageRates;
    }

    double[] getYearToDateRates(
            final FinancialArea financialArea,
            final TimeLevel timeLevel, final TransactionCurrency currency, final DisplayCurrency displayCurrency) {

        lookupKey.init(timeLevel, displayCurrency);
        double[] yearToDateRates = yearToDateRatesCache.get(lookupKey);
        if (yearToDateRates == null) {
            yearToDateRates = CurrencyConversionDetailsUtil.findConversion(currency, displayCurrency, financialArea).getYearToDateRates(timeLevel);
            yearToDateRatesCache.put(lookupKey.copy(), yearToDateRates);
        }
        return yearToDateRates;
    }

    int getLastRelevantPeriodEndIndex(
            final FinancialArea financialArea,
            final TimeLevel timeLevel, final TransactionCurrency currency, final DisplayCurrency displayCurrency) {

        lookupKey.init(timeLevel, displayCurrency);
        // A fresh copy is made even on a cache hit. Computing a missing value calls the three rate
        // getters, which re-init lookupKey with these same IDs, and the result is then stored
        // under the copy.
        return lastIndexCache.getIfAbsentPut(lookupKey.copy(), (IntFunction0 & Serializable) () -> computeLastRelevantPeriodEndIndex(financialArea, timeLevel, currency, displayCurrency));
    }

    /**
     * Takes the latest change among the three arrays: end [1, 1, 2, 2] gives 2, year-to-date [1,
     * 1, 1, 1] gives 0 and average [1, 3, 3, 3] gives 1, so the result is 2.
     */
    private int computeLastRelevantPeriodEndIndex(FinancialArea financialArea, TimeLevel timeLevel, TransactionCurrency currency, DisplayCurrency displayCurrency) {
        double[] endRates = getEndRates(financialArea, timeLevel, currency, displayCurrency);
        double[] yearToDateRates = getYearToDateRates(financialArea, timeLevel, currency, displayCurrency);
        double[] averageRates = getAverageRates(financialArea, timeLevel, currency, displayCurrency);

        int lastEndRateIdx = lastChangeIndex(endRates);
        int lastYTDRateIdx = lastChangeIndex(yearToDateRates);
        int lastAverageRateIdx = lastChangeIndex(averageRates);

        return Math.max(lastEndRateIdx, Math.max(lastYTDRateIdx, lastAverageRateIdx));
    }

    private int lastChangeIndex(double[] endRates) {
        // A one-element array gives 0 and an empty array gives -1, since there is no predecessor
        // to compare against.
        if (endRates.length < 2) return endRates.length - 1;
        int i = endRates.length - 1;
        // Scans from the end for the first value that differs exactly from its predecessor, so
        // [1.0, 1.2, 1.2] stops at 1, while a constant array falls through to 0.
        while (i > 0) {
            //noinspection FloatingPointEquality
            if (endRates[i] != endRates[i - 1]) return i;
            i--;
        }
        return 0;
    }

    private static final class TimeLevelAndDisplayCurrencyKey {
        long timeLevelId;
        long displayCurrencyId;

        TimeLevelAndDisplayCurrencyKey() {
        }

        private TimeLevelAndDisplayCurrencyKey copy() {
            TimeLevelAndDisplayCurrencyKey ret = new TimeLevelAndDisplayCurrencyKey();
            ret.timeLevelId = timeLevelId;
            ret.displayCurrencyId = displayCurrencyId;
            return ret;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeLevelAndDisplayCurrencyKey that = (TimeLevelAndDisplayCurrencyKey) o;

            if (displayCurrencyId != that.displayCurrencyId) return false;
            //noinspection RedundantIfStatement
            if (timeLevelId != that.timeLevelId) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds each long into an int the way Long.hashCode does, then combines both with the
            // factor 31.
            int result = (int) (timeLevelId ^ (timeLevelId >>> 32));
            //noinspection MagicNumber
            result = 31 * result + (int) (displayCurrencyId ^ (displayCurrencyId >>> 32));
            return result;
        }

        /**
         * Keys use object IDs, so distinct time level or currency objects with equal IDs share one
         * cache entry.
         */
        public void init(TimeLevel timeLevel, DisplayCurrency displayCurrency) {
            timeLevelId = timeLevel.getObjectID();
            displayCurrencyId = displayCurrency.getObjectID();
        }
    }
}

/*
 * Static helpers that work on a date-keyed map of per-day rate strings, each day's map keyed by
 * currency code. They cut that map down to a month, a month range or a date interval, then derive
 * either an end rate from the last day or an average rate between two currencies. convertRate
 * turns each day's strings into one number, and a missing or non-numeric rate becomes
 * RATE_NOT_FOUND. Those zero results are dropped from averages and passed through as the end rate.
 */
package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;

import java.util.Map;
import java.util.OptionalDouble;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.Data;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Date;

public abstract class EZBUtil {

    public static final double RATE_NOT_FOUND = 0d;
    /**
     * Accepts digits with at most one dot and optional trailing digits, such as "1.0845" or "12.";
     * signs, exponents, commas and a leading dot do not match.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+\\.{0,1}\\d*");

    public static SortedMap<Date, Map<String, String>> getEntriesForMonth(final Month month, Map<Date, Map<String, String>> ezbData) {
        final DateInterval interval = (DateInterval) DateInterval.TYPE.convert(MonthInterval.TYPE.convert((Data) LisaTimeLegacyUtil.lisaMonthToDataMonth(month)));
        return getEntriesForDateInterval(interval, ezbData);
    }

    public static SortedMap<Date, Map<String, String>> getEntriesForMonthRange(final MonthRange range, Map<Date, Map<String, String>> ezbData) {
        final DateInterval interval = (DateInterval) DateInterval.TYPE.convert((Data) LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(range));
        return getEntriesForDateInterval(interval, ezbData);
    }

    public static SortedMap<Date, Map<String, String>> getEntriesForDateInterval(final DateInterval range, Map<Date, Map<String, String>> ezbData) {
        // The copy is ordered by the Data ordering so subMap can cut both ends inclusively; the
        // returned view is backed by this copy, not the caller's map.
        final TreeMap<Date, Map<String, String>> sortedMap = new TreeMap<>(AbstractNaturalOrderedData::compareTo);
        sortedMap.putAll(ezbData);
        return sortedMap.subMap((Date) range.getStart(), true, (Date) range.getEnd(), true);
    }

    /**
     * With currencyAsBase, each day's rate is inverted, averaged, and the result inverted back.
     * For rates 2 and 4 the plain result is 3, but here it is 1/((0.5+0.25)/2) ≈ 2.667. Zero rates
     * are filtered out before inverting, and no usable day gives RATE_NOT_FOUND.
     */
    public static double calculateAverageRateFor(final String baseCurrency, final String currency, boolean currencyAsBase, final Map<Date,Map<String, String>> ezbData) {
        final OptionalDouble avgRate = ezbData.values().stream()
                .mapToDouble(dayRateMap -> convertRate(baseCurrency, currency, dayRateMap.get(baseCurrency), dayRateMap.get(currency)))
                .filter(d -> d != RATE_NOT_FOUND)
                .map(r -> currencyAsBase ? (1d / r) : r)
                .average();
        final double retVal = avgRate.orElse(RATE_NOT_FOUND);
        return (currencyAsBase) && (retVal != RATE_NOT_FOUND) ? (1d / retVal) : retVal;
    }

    public static double calculateEndRate(final String baseCurrency, final String currency, final SortedMap<Date,Map<String, String>> ezbData) {
        // Uses only the last day in the map's order, with no fallback to earlier days; an empty
        // map makes lastKey throw NoSuchElementException.
        final Map<String, String> dayRateMap = ezbData.get(ezbData.lastKey());
        return convertRate(baseCurrency, currency, dayRateMap.get(baseCurrency), dayRateMap.get(currency));
    }

    static double convertRate(final String baseCurrency, final String currency, final String baseCurrencyRate, final String currencyRate) {
        // Day values are treated as quotes against EUR. A EUR base returns the currency's quote
        // and a EUR target inverts the base quote. Otherwise it takes the cross rate, e.g. base
        // 1.1 and currency 0.88 give 0.8.
        if (baseCurrency.equals("EUR") && isNumeric(currencyRate)) {
            return Double.parseDouble(currencyRate);
        } else if (currency.equals("EUR") && isNumeric(baseCurrencyRate)) {
            return 1d / Double.parseDouble(baseCurrencyRate);
        } else if (isNumeric(baseCurrencyRate) && isNumeric(currencyRate)) {
            return Double.parseDouble(currencyRate) / Double.parseDouble(baseCurrencyRate);
        } else {
            return RATE_NOT_FOUND;
        }
    }

    private static boolean isNumeric(final String strNum) {
        return (strNum != null) && NUMBER_PATTERN.matcher(strNum).matches();
    }

    /**
     * Throwing here blocks instances even through reflection.
     */
    private EZBUtil() {
        throw new AssertionError();
    }
}

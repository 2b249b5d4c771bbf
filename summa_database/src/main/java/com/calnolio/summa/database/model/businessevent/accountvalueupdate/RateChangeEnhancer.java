/*
 * Recomputes the display-currency values of booking entries after average or year-to-date exchange
 * rates change, and adds the differences to a shared AVUpdateMap. enhance stores the map and runs
 * only when the context reports changed average or YTD months; it then scans every booking entry
 * of each affected financial area for the context's time level. Entries in changed average-rate
 * months get a reversal and a repost at once. On actual time levels, entries are grouped into one
 * calculator per account, profit center, time level, valuation level and currency, and each
 * calculator posts its month-by-month differences after the scan.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class RateChangeEnhancer implements AVUpdateEnhancer {
    private final RateChangeContext context;
    /**
     * Assigned by each enhance call and read by applyYtdRates and addRateChangeEntries, so those
     * helpers work only after enhance has set it.
     */
    private AVUpdateMap updateMap;

    public RateChangeEnhancer(RateChangeContext context) {
        this.context = context;
    }

    @Override
    public void enhance(AVUpdateMap updateMap) {
        this.updateMap = updateMap;
        // Nothing to do when neither the average nor the year-to-date rates changed
        if (!this.context.isAverageEmpty() || !this.context.isYearToDateEmpty()) {
            applyYtdRates(this.context.getTimeLevel(), this.context.getCurrencyConversion(), this.context.getAffectedFinancialAreas());
        }
    }

    @Override
    public AVUpdateEnhancer getNextEnhancer() {
        // Chains the general-ledger carried-forward step after this one, built on the same
        // context.
        return new GeneralLedgerCarriedForwardEnhancer(this.context, true);
    }

    /**
     * Runs in two phases. Average-rate entries are written to the update map during collection.
     * YTD values are only buffered in calculators and are written here, after every area has been
     * scanned, so each calculator sees all of its months.
     */
    private void applyYtdRates(TimeLevel timeLevel, CurrencyConversion currencyConversion, Set<FinancialArea> affectedFinancialAreas) {
        Map<YTDRatesCalculator.CalculatorKey, YTDRatesCalculator> calculators = new HashMap();
        collectCalculators(timeLevel, currencyConversion, affectedFinancialAreas, calculators);
        for (YTDRatesCalculator calculator : calculators.values()) {
            calculator.applyUpdates(this.updateMap);
        }
    }

    /**
     * The method manager of each area decides which changed months use which calculation method,
     * so the same month can be treated differently in two areas.
     */
    private void collectCalculators(TimeLevel timeLevel, CurrencyConversion currencyConversion, Set<FinancialArea> affectedFinancialAreas, Map<YTDRatesCalculator.CalculatorKey, YTDRatesCalculator> calculators) {
        // Average months are kept only where the month's method is posting-level with average or
        // historic rate. YTD months are kept only where it is account-level with YTD rate. On
        // non-actual time levels the month sets pass through unfiltered.
        RateChangeCache avgRateCache = new RateChangeCache(this.context, timeLevel, this.context.getAverageMonths(), CalculationMethod.POSTING_LEVEL_WITH_AVERAGE_OR_HISTORIC_RATE);
        RateChangeCache ytdCache = new RateChangeCache(this.context, timeLevel, this.context.getYearToDateMonths(), CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE);
        TransactionCurrency transactionCurrency = currencyConversion.getTransactionCurrency();
        int transactionDecimal = transactionCurrency.getDecimalDigits();
        DisplayCurrency displayCurrency = currencyConversion.getDisplayCurrency();
        for (FinancialArea area : affectedFinancialAreas) {
            CurrencyConversionDetailsManager detailsManager = this.context.getOrCreateCurrencyDetailsManager(area);
            CurrencyConversionMethodManager methodManager = detailsManager.getCurrencyConversionMethodManager(transactionCurrency, displayCurrency);
            Set<Month> monthsForAverageRate = avgRateCache.monthsForMethod(methodManager);
            Set<Month> monthsForYtdRate = ytdCache.monthsForMethod(methodManager);
            // On non-actual time levels the empty set and the check further down keep every entry
            // out of the YTD path.
            Set<CurrencyConversionMethodManager.FinancialYearPeriod> periodsForYtdRate = timeLevel instanceof ActualTimeLevel ? ytdCache.periodsForMethod(methodManager) : Collections.emptySet();
            Iterator it = EntryManager.getEntries(timeLevel, area);
            while (it.hasNext()) {
                BookingEntry entry = (BookingEntry) it.next();
                // Only entries in the conversion's transaction currency (compared by byte ID),
                // whose account type has unit type 11 and which carry no currency converter of
                // their own, are revalued.
                if (entry.getTransactionCurrency().getByteID() == transactionCurrency.getByteID() && entry.getAccount().getAccountType().getUnitType() == 11 && entry.getCurrencyConverter() == null) {
                    Month avgRateMonth = avgRateCache.getMonth(entry.getPersistentDay());
                    if (monthsForAverageRate.contains(avgRateMonth)) {
                        // The amount reversed is converted at the context's average rate for the
                        // month, and the amount reposted is converted at the conversion's average
                        // rate for the time level and month.
                        addRateChangeEntries(entry, avgRateCache.getMonthIndex(avgRateMonth), detailsManager, transactionDecimal, displayCurrency, this.context.getAverageRate(avgRateMonth), currencyConversion.getAverageRate(timeLevel, avgRateMonth));
                    }
                    Month ytdRateMonth = ytdCache.getMonth(entry.getPersistentDay());
                    int ytdMonthIndex = ytdCache.getMonthIndex(ytdRateMonth);
                    // An entry joins the YTD path when the financial-year period of its month
                    // index contains a changed YTD month, even if the entry's own month did not
                    // change. This way every value of that period feeds the running balances in
                    // applyUpdates.
                    if ((timeLevel instanceof ActualTimeLevel) && periodsForYtdRate.contains(methodManager.getFinancialYearPeriod(ytdMonthIndex))) {
                        addYtdEntry(timeLevel, calculators, ytdRateMonth, ytdMonthIndex, detailsManager, monthsForYtdRate, entry);
                    }
                }
            }
        }
    }

    /**
     * Buffers one entry into the calculator for its key and creates the calculator on first use.
     * The calculator keeps the details manager and month set of the first area seen for that key.
     * avgRates receives the method-filtered YTD months from collectCalculators.
     */
    private void addYtdEntry(TimeLevel timeLevel, Map<YTDRatesCalculator.CalculatorKey, YTDRatesCalculator> calculators, Month ytdRateMonth, int ytdMonthIndex, CurrencyConversionDetailsManager detailsManager, Set<Month> avgRates, BookingEntry entry) {
        ProfitCenter profitCenter = entry.getProfitCenter();
        ValuationLevelDelta valuationLevel = entry.getValuationLevel();
        TransactionCurrency currency = entry.getTransactionCurrency();
        Account account = entry.getAccount();
        YTDRatesCalculator.CalculatorKey key = new YTDRatesCalculator.CalculatorKey(account, profitCenter, timeLevel, valuationLevel, currency);
        YTDRatesCalculator calculator = calculators.get(key);
        if (calculator == null) {
            calculator = new AverageRateChangeEnhanderYTDRatesCalculator(account, profitCenter, timeLevel, valuationLevel, detailsManager, this.context, avgRates);
            calculators.put(key, calculator);
        }
        // Values are keyed by transaction type, the display currency of the entry's transaction
        // currency, the partner item and the period, so each combination keeps its own running
        // total.
        calculator.addValueForMonth(entry.getTransactionType(), currency.getDisplayCurrency(), entry.getLegalEntityPartnerItem(), ytdMonthIndex, entry.getValue(), ytdRateMonth);
    }

    /**
     * Both entries go into the same month index, so the net change is the difference between the
     * two conversions. For example, if the entry converts to 1100 at one rate and 1200 at the
     * other, -1100 and +1200 are added, a net change of +100.
     */
    private void addRateChangeEntries(BookingEntry entry, int monthIndex, CurrencyConversionDetailsManager detailsManager, int transDecimal, DisplayCurrency displayCurrency, double calculateConsolidationRate, double averageRate) {
        int displayDecimal = displayCurrency.getDecimalDigits();
        long originalValue = CurrencyConversionDetailsManager.calculateDisplayValue(calculateConsolidationRate, entry.getValue(), transDecimal, displayDecimal);
        long convertedValue = CurrencyConversionDetailsManager.calculateDisplayValue(averageRate, entry.getValue(), transDecimal, displayDecimal);
        AccountValueUpdate avUpdate = this.updateMap.getOrCreateUpdate(entry.getAccount(), entry.getProfitCenter(), entry.getTimeLevel(), entry.getValuationLevel(), entry.getTransactionCurrency());
        avUpdate.addEntry(monthIndex, displayCurrency, entry.getTransactionType(), entry.getLegalEntityPartnerItem(), -originalValue);
        avUpdate.addEntry(monthIndex, displayCurrency, entry.getTransactionType(), entry.getLegalEntityPartnerItem(), convertedValue);
    }

    /**
     * Collects raw values per month index and financial-year period. applyUpdates then replays
     * each period month by month and posts the gap between two YTD translations of the running
     * balance.
     */
    private static class AverageRateChangeEnhanderYTDRatesCalculator extends YTDRatesCalculator {
        private final RateChangeContext context;
        private final Set<Month> averageRateMonths;
        /**
         * Maps each pair of period and month index to the Month recorded with the value, so
         * applyUpdates can turn indexes back into months for rate lookups.
         */
        private final Map<FinancialYearMonthKey, Month> monthByKey = new HashMap();
        private final CurrencyConversionMethodManager methodManager;

        private AverageRateChangeEnhanderYTDRatesCalculator(@NotNull Account account, @NotNull ProfitCenter profitCenter, @NotNull TimeLevel timeLevel, @NotNull ValuationLevel valuationLevel, @NotNull CurrencyConversionDetailsManager detailsManager, @NotNull RateChangeContext context, @NotNull Set<Month> averageRateMonths) {
            super(account, profitCenter, timeLevel, valuationLevel, account.getAccountType().getValueType() != 3, context.getCurrencyConversion().getTransactionCurrency(), detailsManager);
            this.context = context;
            this.averageRateMonths = averageRateMonths;
            this.methodManager = getDetailsManager().getCurrencyConversionMethodManager(context.getCurrencyConversion().getTransactionCurrency(), context.getCurrencyConversion().getDisplayCurrency());
        }

        @Override
        void populateEntry(ValueKey key, ValueEntry entry) {
        }

        /**
         * Values are grouped by period, so a key that spans two financial years keeps separate
         * totals. A later value at the same index overwrites the stored Month for that index.
         */
        @Override
        void addValueForMonth(TransactionType transactionType, DisplayCurrency displayCurrency, LegalEntityPartnerItem partnerItem, int monthIndex, long value, Month month) {
            CurrencyConversionMethodManager.FinancialYearPeriod period = this.methodManager.getFinancialYearPeriod(monthIndex);
            getOrCreateEntry(new ValueKey(displayCurrency, partnerItem, transactionType, period)).addEntry(monthIndex, value);
            this.monthByKey.put(new FinancialYearMonthKey(period, monthIndex), month);
        }

        @Override
        void applyUpdates(AVUpdateMap avUpdateMap) {
            AccountValueUpdate avUpdate = avUpdateMap.getOrCreateUpdate(getAccount(), getProfitCenter(), getTimeLevel(), getValuationLevel(), getTransactionCurrency2());
            for (Map.Entry entry : getEntries().entrySet()) {
                ValueKey valueKey = (ValueKey) entry.getKey();
                CurrencyConversionMethodManager.FinancialYearPeriod period = valueKey.getFinancialYearPeriod();
                Month priorMonth = null;
                long consolidationValue = 0;
                for (int i = period.getStartIndex(); i <= period.getEndIndex(); i++) {
                    Month month = this.monthByKey.get(new FinancialYearMonthKey(period, i));
                    if (month == null) {
                        month = priorMonth == null ? null : priorMonth.createMonth(1);
                    }
                    if (month != null) {
                        long valueForCurrentMonth = ((ValueEntry) entry.getValue()).getValue(i);
                        if (this.methodManager.getCalculationMethod(i) == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE) {
                            // The prior values convert the balance as it stood before this index,
                            // so they must be computed before consolidationValue is updated.
                            long priorMonthValue = priorMonthValue(month, consolidationValue);
                            long priorMonthValueAtRate = priorMonthValueAtRate(month, consolidationValue);
                            // Accumulative calculators add each month into the balance; the others
                            // replace it. Values of 100 and then 50 give balances of 100 and 150,
                            // or 100 and 50.
                            consolidationValue = isAccumulative() ? valueForCurrentMonth + consolidationValue : valueForCurrentMonth;
                            long monthValue = monthValue(month, consolidationValue);
                            long monthValueAtRate = monthValueAtRate(month, consolidationValue);
                            // Posts the month's movement at the conversion's YTD rates minus the
                            // same movement priced by monthValue and priorMonthValue. The result
                            // is zero whenever neither month is in averageRateMonths.
                            avUpdate.addEntry(i, this.context.getCurrencyConversion().getDisplayCurrency(), valueKey.getTransactionType(), valueKey.getPartnerItem(), (monthValueAtRate - priorMonthValueAtRate) - (monthValue - priorMonthValue), ValueSource.YTD_CURRENCY_CONVERSION);
                        } else {
                            consolidationValue = isAccumulative() ? valueForCurrentMonth + consolidationValue : valueForCurrentMonth;
                        }
                        priorMonth = month;
                    }
                }
            }
        }

        /**
         * Converts the earlier balance at the rate of the month before. That rate is the context's
         * YTD rate change when that month is in averageRateMonths, and the conversion's YTD rate
         * otherwise.
         */
        private long priorMonthValue(Month priorMonth, long previousMonthValue) {
            Month prevMonth = priorMonth.createMonth(-1);
            double consolidationRate = this.averageRateMonths.contains(prevMonth) ? this.context.getYearToDateRateChanges().rate(prevMonth) : this.context.getCurrencyConversion().getYearToDateRate(prevMonth);
            getDetailsManager();
            return CurrencyConversionDetailsManager.calculateDisplayValue(consolidationRate, previousMonthValue, this.context.getCurrencyConversion().getTransactionCurrency().getDecimalDigits(), this.context.getCurrencyConversion().getDisplayCurrency().getDecimalDigits());
        }

        /**
         * Uses the same choice of rate as priorMonthValue, applied to the given month and the
         * updated balance.
         */
        private long monthValue(Month priorMonth, long previousMonthValue) {
            double consolidationRate = this.averageRateMonths.contains(priorMonth) ? this.context.getYearToDateRateChanges().rate(priorMonth) : this.context.getCurrencyConversion().getYearToDateRate(priorMonth);
            getDetailsManager();
            return CurrencyConversionDetailsManager.calculateDisplayValue(consolidationRate, previousMonthValue, this.context.getCurrencyConversion().getTransactionCurrency().getDecimalDigits(), this.context.getCurrencyConversion().getDisplayCurrency().getDecimalDigits());
        }

        /**
         * Always uses the conversion's YTD rate for the month before.
         */
        private long priorMonthValueAtRate(Month priorMonth, long previousMonthValue) {
            Month prevMonth = priorMonth.createMonth(-1);
            double consolidationRate = this.context.getCurrencyConversion().getYearToDateRate(prevMonth);
            getDetailsManager();
            return CurrencyConversionDetailsManager.calculateDisplayValue(consolidationRate, previousMonthValue, this.context.getCurrencyConversion().getTransactionCurrency().getDecimalDigits(), this.context.getCurrencyConversion().getDisplayCurrency().getDecimalDigits());
        }

        /**
         * Always uses the conversion's YTD rate for the given month.
         */
        private long monthValueAtRate(Month priorMonth, long previousMonthValue) {
            double consolidationRate = this.context.getCurrencyConversion().getYearToDateRate(priorMonth);
            getDetailsManager();
            return CurrencyConversionDetailsManager.calculateDisplayValue(consolidationRate, previousMonthValue, this.context.getCurrencyConversion().getTransactionCurrency().getDecimalDigits(), this.context.getCurrencyConversion().getDisplayCurrency().getDecimalDigits());
        }
    }

    /**
     * Key type for monthByKey. equals and hashCode dereference the period, so the period must not
     * be null.
     */
    private static class FinancialYearMonthKey {
        private int monthIndex;
        private CurrencyConversionMethodManager.FinancialYearPeriod financialYearPeriod;

        private FinancialYearMonthKey(@NotNull CurrencyConversionMethodManager.FinancialYearPeriod financialYearPeriod, int monthIndex) {
            this.financialYearPeriod = financialYearPeriod;
            this.monthIndex = monthIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FinancialYearMonthKey that = (FinancialYearMonthKey) o;
            if (this.monthIndex != that.monthIndex) {
                return false;
            }
            if (this.financialYearPeriod.equals(that.financialYearPeriod)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (this.financialYearPeriod.hashCode() * 31) + this.monthIndex;
        }
    }

    /**
     * Holds one month set and one calculation method, bound to the day-to-month cache of one time
     * level.
     */
    private static class RateChangeCache {
        private final AVUpdateEnhancer.DayToMonthCache dayToMonthCache;
        private final TimeLevel level;
        private final CalculationMethod method;
        private final Set<Month> months;

        private RateChangeCache(AVUpdateEnhancer.Context context, TimeLevel level, Set<Month> months, CalculationMethod method) {
            this.level = level;
            this.months = months;
            this.dayToMonthCache = context.dayToMonthCache(level);
            this.method = method;
        }

        private Set<Month> monthsForMethod(CurrencyConversionMethodManager methodManager) {
            // Returns the cache's own set instance rather than a new set.
            if (!(this.level instanceof ActualTimeLevel)) {
                return this.months;
            }
            Set<Month> result = new HashSet();
            for (Month month : this.months) {
                if (methodManager.getCalculationMethod(this.dayToMonthCache.monthToIndex(month)) == this.method) {
                    result.add(month);
                }
            }
            return result;
        }

        private Set<CurrencyConversionMethodManager.FinancialYearPeriod> periodsForMethod(CurrencyConversionMethodManager methodManager) {
            if (!(this.level instanceof ActualTimeLevel)) {
                // Months are mapped to their periods without method filtering, and duplicates
                // collapse, so two months of one financial year yield one period.
                return (Set) this.months.stream().map(month -> {
                    return methodManager.getFinancialYearPeriod(getMonthIndex(month));
                }).collect(Collectors.toSet());
            }
            return (Set) this.months.stream().filter(month -> {
                return methodManager.getCalculationMethod(this.dayToMonthCache.monthToIndex(month)) == this.method;
            }).map(month -> {
                return methodManager.getFinancialYearPeriod(getMonthIndex(month));
            }).collect(Collectors.toSet());
        }

        public int getMonthIndex(Month month) {
            return this.dayToMonthCache.monthToIndex(month);
        }

        /**
         * Called with a booking entry's persistent day.
         */
        public Month getMonth(int index) {
            return this.dayToMonthCache.getMonth(index);
        }
    }
}

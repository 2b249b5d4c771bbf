/*
 * Adds year-to-date currency conversion corrections to an account value update map, for accounts
 * of unit type 11 whose profit center has an account value conversion. For an ordinary update,
 * each qualifying update gets its own YTDEnhancerYTDRatesCalculator. That calculator collects the
 * changed amounts per financial year period, fills its entries from stored and booked values, and
 * writes correction entries back into the same map. For a rate change on an actual time level,
 * calculators are first built from the updates without applying them. Then every bookable account
 * booked in the affected financial areas is seeded with zero values at the changed months, so its
 * corrections are recomputed.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateBookedValuesProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LongArray;
import ln.imdb.txn.Transaction;

public class YTDCurrencyConversionEnhancer implements AVUpdateEnhancer {

    /**
     * Supplies the currency details managers and the database-value predicate; in the rate change
     * case it is a RateChangeContext.
     */
    private AVUpdateEnhancer.Context context;
    private final LNValueStorage valueStorage;
    /**
     * Providers of historical rate booked values for each journal. The map is created at the start
     * of enhance and nulled at its end, so calculators must be built inside an enhance call.
     */
    private Map<Journal, Set<HistoricalRateBookedValuesProvider>> journalProviders;
    /**
     * Set and cleared together with journalProviders; it is read only when a journal's provider
     * set is first created.
     */
    private CurrencyFacade currencyFacade;

    YTDCurrencyConversionEnhancer(AVUpdateEnhancer.Context context) {
        this.valueStorage = LNValueStorage.current();
        this.context = context;
    }

    @Override
    public void enhance(AVUpdateMap updates) {
        // Both fields are reset on each call, so providers created for one update map are not
        // carried over to the next.
        this.journalProviders = new HashMap<>();
        this.currencyFacade = SummaRoot.current().getCurrencyFacade();

        // A rate change on a non-actual time level produces no corrections at all. Every other
        // context takes the per-update path, where each calculator is applied at once.
        if (this.context instanceof RateChangeContext) {
            RateChangeContext rateChangeContext = (RateChangeContext) this.context;
            TimeLevel rateChangeTimeLevel = rateChangeContext.getTimeLevel();
            if (rateChangeTimeLevel instanceof ActualTimeLevel) {
                enhanceRateChange(rateChangeContext, updates);
            }
        } else {
            buildCalculators(updates, true);
        }

        // Clearing both fields ends the per-run provider cache; a calculator constructed after
        // this point would fail in getRateProviders.
        currencyFacade = null;
        journalProviders = null;
    }

    @Override
    public AVUpdateEnhancer getNextEnhancer() {
        // The carried-forward enhancer runs after this one with the same context.
        return new GeneralLedgerCarriedForwardEnhancer(this.context, true);
    }

    /**
     * Returns true as soon as one active conversion from the transaction currency, in the profit
     * center's financial area, has an account value conversion. Returns false when there is none,
     * including when the profit center has no active conversion for that currency.
     */
    private boolean hasAccountValueConversion(ProfitCenter profitCenter, TransactionCurrency transactionCurrency) {
        Set<CurrencyConversion> activeCurrencyConversions = profitCenter.getCurrencySupport()
                .getActiveCurrencyConversionsBySource(transactionCurrency);
        for (CurrencyConversion conversion : activeCurrencyConversions) {
            if (context.getOrCreateCurrencyDetailsManager(profitCenter.getFinancialArea())
                    .getCurrencyConversionMethodManager(transactionCurrency, conversion.getDisplayCurrency())
                    .containsAccountValueConversion()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With apply true, each qualifying update gets a fresh calculator that is applied immediately,
     * and the returned map is the empty, unmodifiable one. With apply false, updates sharing
     * account, profit center, time level, valuation level and transaction currency feed one
     * calculator in the returned map, and nothing is applied yet.
     */
    private Map<YTDRatesCalculator.CalculatorKey, YTDEnhancerYTDRatesCalculator> buildCalculators(AVUpdateMap updates,
                                                                                                  boolean apply) {
        Map<YTDRatesCalculator.CalculatorKey, YTDEnhancerYTDRatesCalculator> calculators = apply ? Collections.emptyMap() : new HashMap<>();
        for (AccountValueUpdate update : updates.getUpdates()) {
            Account account = update.getValueHolder();
            AccountType accountType = account.getAccountType();
            assert accountType != null : "snh: account type is null";
            // Only unit type 11 accounts on actual time levels that have an account value
            // conversion get a calculator here.
            if (accountType.getUnitType() == 11 && update.getTimeLevel() instanceof ActualTimeLevel
                    && hasAccountValueConversion(update.getProfitCenter(), update.getTransactionCurrency())) {
                YTDEnhancerYTDRatesCalculator ytdRatesCalculator = apply ?
                        new YTDEnhancerYTDRatesCalculator(account, update.getProfitCenter(), update.getTimeLevel(), update.getValuationLevel(), update.getTransactionCurrency()) :
                        getOrCreateCalculator(account, update.getProfitCenter(), update.getTimeLevel(), update.getValuationLevel(), update.getTransactionCurrency(), calculators);
                // An empty update passes only non-zero values. Otherwise zeros are forwarded too,
                // and because convertAndAccumulate creates entries even for zero amounts, those
                // indexes' periods still get entries and are recomputed.
                boolean skipZeros = update.isEmpty();
                update.iterateValueInformationEntries(((array, transactionType, displayCurrency, partner, sourceDataMap, valueSource) ->
                        ytdRatesCalculator.addValues(transactionType, displayCurrency, (LegalEntityPartnerItem) partner, array, skipZeros)));
                if (apply) {
                    ytdRatesCalculator.applyUpdates(updates);
                }
            }
        }
        return calculators;
    }

    /**
     * Recomputes YTD corrections after year-to-date rates change. Calculators from the pending
     * updates are reused where their key matches. Every affected booked combination is seeded with
     * zero values at the changed month indexes. Each calculator is then applied for its account,
     * profit center and delta valuation level.
     */
    private void enhanceRateChange(RateChangeContext context, AVUpdateMap updates) {
        Map<YTDRatesCalculator.CalculatorKey, YTDEnhancerYTDRatesCalculator> calculators = buildCalculators(updates, false);

        // When the context reports isEndAndYearToDateEmpty, the calculators built above are
        // neither seeded nor applied.
        if (!context.isEndAndYearToDateEmpty()) {
            final TimeLevel timeLevel = context.getTimeLevel();
            final DisplayCurrency ratesChangeDisplayCurrency = context.getCurrencyConversion().getDisplayCurrency();
            final TransactionCurrency ratesChangeTransactionCurrency = context.getCurrencyConversion().getTransactionCurrency();
            final RateChangeIndexCalculator rateChangeIndexCalculator = new RateChangeIndexCalculator(timeLevel, ratesChangeTransactionCurrency, ratesChangeDisplayCurrency);
            Set<FinancialArea> affectedFinancialAreas = context.getAffectedFinancialAreas();
            final Set<ValuationLevelDelta> deltaValuationLevels = SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels();

            for (Iterator<Account> iter = getBookableValueAccounts(); iter.hasNext(); ) {
                Account account = iter.next();
                Set<TransactionType> accountTransactionTypes = IteratorUtil.buildSet(account.getTransactionCategory().getTransactionTypesAsIterator());
                for (Iterator<Journal> journalIter = account.getBookedJournals(); journalIter.hasNext(); ) {
                    Journal journal = journalIter.next();
                    // Only journals of the changed time level whose financial area is among the
                    // affected ones are examined.
                    if (!journal.getTimeLevel().equals(timeLevel) || !affectedFinancialAreas.contains(journal.getFinancialArea())) {
                        continue;
                    }

                    // The set is empty when none of the changed months uses
                    // ACCOUNT_LEVEL_WITH_YTD_RATE for this currency pair in the journal's
                    // financial area; such a journal is skipped.
                    Set<Integer> calculatorRatesChangeIndexes = rateChangeIndexCalculator.getRateChangeIndexes(journal.getFinancialArea(), context);
                    if (calculatorRatesChangeIndexes.isEmpty()) {
                        continue;
                    }

                    Set<LegalEntityPartnerItem> accountLepi = account.getBookedLegalEntityPartnerItems(timeLevel, journal.getFinancialArea());

                    for (ProfitCenter profitCenter : account.getBookedProfitCenters(timeLevel, journal.getFinancialArea())) {
                        for (ValuationLevelDelta valuation : deltaValuationLevels) {
                            // Returns the calculator that already holds this key's pending update
                            // values, if any, so those values and the zero seeds are corrected
                            // together.
                            YTDRatesCalculator calculator = getOrCreateCalculator(account, profitCenter, timeLevel, valuation, ratesChangeTransactionCurrency, calculators);
                            for (TransactionType transactionType : accountTransactionTypes) {
                                for (LegalEntityPartnerItem partnerItem : accountLepi) {
                                    for (Integer changeIndex : calculatorRatesChangeIndexes) {
                                        // A zero amount books nothing, but it makes
                                        // convertAndAccumulate create and populate the entries for
                                        // the changed month's period, so applyUpdates recalculates
                                        // that period with the new rates.
                                        calculator.addValue(transactionType, ratesChangeDisplayCurrency, partnerItem, changeIndex, 0L);
                                    }
                                }
                            }
                            calculator.applyUpdates(updates);
                            // Removing the applied calculator means this map can no longer hand
                            // the same calculator out for a second application.
                            calculators.remove(new YTDRatesCalculator.CalculatorKey(account, profitCenter, timeLevel, valuation, ratesChangeTransactionCurrency));
                        }
                    }
                }
            }
        }
    }

    /**
     * Yields every bookable account whose account type has unit type 11, typed as Account for the
     * caller.
     */
    private Iterator<Account> getBookableValueAccounts() {
        Iterator<BookableAccount> bookableIter = AccountUtil.getAllBookableAccounts();
        Iterator<BookableAccount> filteredIter = new IteratorUtil.FilterIterator<BookableAccount>(bookableIter) {
            @Override
            public boolean accept(BookableAccount bookableAccount) {
                return bookableAccount.getAccountType().getUnitType() == 11;
            }
        };

        return new IteratorUtil.UnwrapIterator<Account, BookableAccount>(filteredIter) {
            @Override
            public Account unwrap(BookableAccount bookableAccount) {
                return bookableAccount;
            }
        };
    }

    /**
     * Keyed by account, profit center, time level, valuation level and transaction currency. A new
     * calculator, which loads its rate providers, is created only for a key not yet in the map.
     */
    private YTDEnhancerYTDRatesCalculator getOrCreateCalculator(Account account, ProfitCenter profitCenter, TimeLevel timeLevel, ValuationLevel valuationLevel,
                                                                TransactionCurrency transactionCurrency, Map<YTDRatesCalculator.CalculatorKey, YTDEnhancerYTDRatesCalculator> calculatorMap) {
        return calculatorMap.computeIfAbsent(new YTDRatesCalculator.CalculatorKey(account, profitCenter, timeLevel, valuationLevel, transactionCurrency),
                calculatorKey -> new YTDEnhancerYTDRatesCalculator(account, profitCenter, timeLevel, valuationLevel, transactionCurrency));
    }

    /**
     * Inner calculator that reads the enclosing enhancer's context, value storage and per-run
     * provider cache, so it must be constructed and used during enhance. It sums amounts into
     * running totals unless the account's value type is 3.
     */
    private class YTDEnhancerYTDRatesCalculator extends YTDRatesCalculator {
        /**
         * Providers of the journal for this time level and financial area; populateEntry subtracts
         * their booked values from each new entry.
         */
        private final Set<HistoricalRateBookedValuesProvider> ratesProviders;

        private YTDEnhancerYTDRatesCalculator(Account account, ProfitCenter profitCenter, TimeLevel timeLevel, ValuationLevel valuationLevel, TransactionCurrency transactionCurrency) {
            super(account, profitCenter, timeLevel, valuationLevel, account.getAccountType().getValueType() != 3, transactionCurrency, context.getOrCreateCurrencyDetailsManager(profitCenter.getFinancialArea()));
            this.ratesProviders = getRateProviders(timeLevel, profitCenter.getFinancialArea());
        }

        private Set<HistoricalRateBookedValuesProvider> getRateProviders(TimeLevel timeLevel, FinancialArea financialArea) {
            Journal journal = timeLevel.getJournal(financialArea);
            // Calculators for the same journal share one provider set for the rest of the run.
            return journalProviders.computeIfAbsent(journal, j -> currencyFacade.createAllHistoricalRateBookedValuesProviders(j));
        }

        /**
         * Passes each index from the array's offset up to getLength() to addValue. With
         * skipZeroes, zero amounts are dropped, so they create no entries.
         */
        private void addValues(TransactionType transactionType, DisplayCurrency displayCurrency, LegalEntityPartnerItem partnerItem,
                               LongArray values, boolean skipZeroes) {
            for (int index = values.getOffset(); index < values.getLength(); index++) {
                long value = values.getValue(index);
                if (value == 0 && skipZeroes) {
                    continue;
                }
                addValue(transactionType, displayCurrency, partnerItem, index, value);
            }
        }

        /**
         * The month argument is not used. A value in the transaction currency's own display
         * currency is a transaction amount and is spread over every active conversion from that
         * currency. Any other display currency receives the value as a display amount.
         */
        @Override
        void addValueForMonth(TransactionType transactionType, DisplayCurrency displayCurrency,
                              LegalEntityPartnerItem partnerItem, int index, long value, Month month) {
            // Shared by all conversions within one call, so a transaction amount enters a period's
            // transaction-currency entry only once, even when several display currencies use that
            // period.
            Set<CurrencyConversionMethodManager.FinancialYearPeriod> lepiExclusionSet = new HashSet<>();
            if (displayCurrency.equals(getTransactionCurrency2().getDisplayCurrency())) {
                for (CurrencyConversion conversion : getProfitCenter().getCurrencySupport()
                        .getActiveCurrencyConversionsBySource(getTransactionCurrency2())) {
                    convertAndAccumulate(transactionType, getTransactionCurrency2(), conversion.getDisplayCurrency(),
                            partnerItem, index, value, 0, lepiExclusionSet);
                }
            } else {
                convertAndAccumulate(transactionType, getTransactionCurrency2(), displayCurrency, partnerItem, index,
                        0, value, lepiExclusionSet);
            }
        }

        /**
         * Adds to the transaction-currency entry and the display-currency entry of the period
         * holding index, but only when that period uses account-level conversion; otherwise the
         * value is dropped. Both entries are created, and thus populated, even for zero amounts,
         * so applyYtdConversion always finds a transaction entry matching each display entry.
         */
        private void convertAndAccumulate(TransactionType transactionType, TransactionCurrency transactionCurrency,
                                          DisplayCurrency displayCurrency, LegalEntityPartnerItem partnerItem,
                                          int index, long transactionValuesSum, long displayValuesSum,
                                          Set<CurrencyConversionMethodManager.FinancialYearPeriod> lepiExclusionSet) {
            CurrencyConversionMethodManager conversionMethodManager =
                    getDetailsManager().getCurrencyConversionMethodManager(transactionCurrency, displayCurrency);
            CurrencyConversionMethodManager.FinancialYearPeriod period = conversionMethodManager.getFinancialYearPeriod(index);
            if (conversionMethodManager.containsAccountLevelConversion(period)) {
                if (!lepiExclusionSet.contains(period)) {
                    // The transaction entry is keyed by the transaction currency's own display
                    // currency, which is the key applyYtdConversion looks up.
                    ValueEntry entry = getOrCreateEntry(new ValueKey(transactionCurrency.getDisplayCurrency(), partnerItem, transactionType, period));
                    if (transactionValuesSum != 0) {
                        entry.addEntry(index, transactionValuesSum);
                    }
                    lepiExclusionSet.add(period);
                }
                ValueEntry entry = getOrCreateEntry(new ValueKey(displayCurrency, partnerItem, transactionType, period));
                if (displayValuesSum != 0) {
                    entry.addEntry(index, displayValuesSum);
                }
            }
        }

        /**
         * Only display-currency entries are converted; the transaction-currency entries are their
         * input.
         */
        @Override
        void applyUpdates(AVUpdateMap updates) {
            CurrencyConversionDetailsManager detailsManager = context.getOrCreateCurrencyDetailsManager(getProfitCenter().getFinancialArea());
            for (ValueKey key : getEntries().keySet()) {
                if (!key.getDisplayCurrency().equals(getTransactionCurrency2().getDisplayCurrency())) {
                    applyYtdConversion(key, updates, detailsManager);
                }
            }
        }

        /**
         * Walks the key's period from start to end index, tracking both currencies either as
         * running sums (accumulative) or as the plain value at each index. At each
         * ACCOUNT_LEVEL_WITH_YTD_RATE index it books the difference between the converted
         * transaction sum and the current display sum.
         */
        private void applyYtdConversion(ValueKey key, AVUpdateMap updates, CurrencyConversionDetailsManager detailsManager) {
            Map<ValueKey, ValueEntry> calculatorEntries = getEntries();
            ValueEntry transactionEntry = calculatorEntries.get(
                    new ValueKey(getTransactionCurrency2().getDisplayCurrency(), key.getPartnerItem(), key.getTransactionType(), key.getFinancialYearPeriod()));

            ValueEntry displayEntry = calculatorEntries.get(key);

            CurrencyConversionMethodManager conversionMethodManager = detailsManager.getCurrencyConversionMethodManager(getTransactionCurrency2(), key.getDisplayCurrency());
            double[] ytdRates = detailsManager.getYearToDateRates(getTimeLevel(), getTransactionCurrency2(), key.getDisplayCurrency());
            int tcDecimals = getTransactionCurrency2().getDecimalDigits();
            int dcDecimals = key.getDisplayCurrency().getDecimalDigits();
            long transactionSum = 0;
            long displaySum = 0;
            for (int index = key.getFinancialYearPeriod().getStartIndex(); index <= key.getFinancialYearPeriod().getEndIndex(); index++) {
                // Indexes with other calculation methods still add to the running sums, so later
                // YTD indexes see the full total.
                transactionSum = isAccumulative() ? transactionSum + transactionEntry.getValue(index) : transactionEntry.getValue(index);
                displaySum = isAccumulative() ? displaySum + displayEntry.getValue(index) : displayEntry.getValue(index);
                CalculationMethod calculationMethod = conversionMethodManager.getCalculationMethod(index);
                // The YTD conversion is executed only for account level with YTD rate conversions
                if (calculationMethod != CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE) {
                    continue;
                }
                double currRate = CurrencyConversionDetailsUtil.getRate(ytdRates, index);
                long newDisplaySum = CurrencyConversionDetailsManager.calculateDisplayValue(currRate, transactionSum, tcDecimals, dcDecimals);
                // Example, accumulative: index 0 has transaction 100 and display 0; if the rate
                // converts 100 to 110, a correction of 110 is booked. At index 1 with transaction
                // +50 and display +0, the sums are 150 and 110; if 150 converts to 165, only 55 is
                // booked.
                long correctionValue = newDisplaySum - displaySum;
                if (correctionValue != 0) {
                    updates.getOrCreateUpdate(getAccount(), getProfitCenter(), getTimeLevel(), getValuationLevel(), getTransactionCurrency2())
                            .addEntry(index, key.getDisplayCurrency(), key.getTransactionType(), key.getPartnerItem(), correctionValue, ValueSource.YTD_CURRENCY_CONVERSION);
                    // Adding the correction keeps the running display sum equal to what is now
                    // booked, so the next index corrects only its own difference. In
                    // non-accumulative mode the next index overwrites the sum anyway.
                    displaySum += correctionValue;
                }
            }
        }

        /**
         * Seeds a new entry with the stored database value, when the model is initialised and the
         * context's predicate allows it. It then subtracts each provider's booked values, so later
         * additions land on top of that base.
         */
        @Override
        void populateEntry(ValueKey key, ValueEntry entry) {
            if (ModelRoot.isModelInitialized()) {
                MutableValueKey valueKey = new MutableValueKey();
                // The storage key spans account, profit center, time level, valuation level,
                // transaction type, both currencies and partner. It excludes the value sources in
                // ValueSourceGroup.YEAR_TO_DATE_CALCULATION_EXCLUSION.
                valueKey.setValueHolder(getAccount()).setFinancialValueHolder(getProfitCenter()).setTimeLevel(getTimeLevel()).setValuationLevel(getValuationLevel()).setTransactionType(key.getTransactionType().getObjectID())
                        .setTransactionCurrency(getTransactionCurrency2()).setDisplayCurrency(key.getDisplayCurrency()).setLegalEntityPartner(key.getPartnerItem())
                        .setExcludeValueSources(ValueSourceGroup.YEAR_TO_DATE_CALCULATION_EXCLUSION);
                if (context.getCalculationIncludesDatabaseValuesPredicate().test(valueKey)) {
                    entry.addTechnicalValues(valueStorage.getValue(Transaction.current().getRevision(), valueKey));
                }
            }
            for (HistoricalRateBookedValuesProvider provider : ratesProviders) {
                ImmutableOffsetLongArray bookedValues = provider.getBookedValues(getValuationLevel(), getAccount(),
                        getProfitCenter(), getTransactionCurrency2(), key.getDisplayCurrency(), key.getPartnerItem(), key.getTransactionType());
                // A provider returning null for this key contributes nothing.
                if (bookedValues != null) {
                    entry.addBookedValues(bookedValues);
                }
            }
        }
    }

    /**
     * Turns the months with year-to-date rate changes into month indexes relative to the time
     * level's first month, for one transaction and display currency pair.
     */
    private static class RateChangeIndexCalculator {
        private final Month startMonth;
        private final TransactionCurrency currency;
        private final DisplayCurrency displayCurrency;

        private RateChangeIndexCalculator(TimeLevel timeLevel, TransactionCurrency currency, DisplayCurrency displayCurrency) {
            this.startMonth = timeLevel.getMonthRange().getFirstMonth();
            this.currency = currency;
            this.displayCurrency = displayCurrency;
        }

        private Set<Integer> getRateChangeIndexes(FinancialArea area, RateChangeContext context) {
            Set<Integer> ratesChangeIndexes = new HashSet<>();
            CurrencyConversionMethodManager conversionMethodManager = context.getOrCreateCurrencyDetailsManager(area)
                    .getCurrencyConversionMethodManager(currency, displayCurrency);
            for (Month ratesChangeMonth : context.getYearToDateRateChanges().months()) {
                // The index is the offset computed by subtract from the time level's first month.
                // The result set drops duplicates and every month whose calculation method is not
                // ACCOUNT_LEVEL_WITH_YTD_RATE.
                int ratesChangeIndex = ratesChangeMonth.subtract(startMonth);
                CalculationMethod calculationMethod = conversionMethodManager.getCalculationMethod(ratesChangeIndex);
                if (calculationMethod == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE) {
                    ratesChangeIndexes.add(ratesChangeIndex);
                }
            }
            return ratesChangeIndexes;
        }
    }
}

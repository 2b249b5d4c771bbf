/*
 * Computes period-end currency difference postings for one account, profit center, time level,
 * valuation level and transaction currency. Values arrive through addValues and clearValue and are
 * grouped into one ValueEntry per display currency, transaction group and legal entity partner;
 * each new entry is first filled from the value storage at the revision fixed at construction.
 * touchKeys pairs each local-currency entry with one entry per active conversion target, and each
 * foreign entry with the local one. calculateDifferences, called after all values are added,
 * compares each foreign entry with its local counterpart. For each period it converts the local
 * balance at the period-end rate and posts the gap to the display balance on the account's
 * currency difference account, and also on the carried-forward account's one when present.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.periodendcurrencydifference;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.RateChangeContext;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.CurrencyDifferenceTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Map;

import ln.imdb.Revision;
import ln.imdb.persistent.LongArray;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;

/**
 * This class posts period end difference values.
 */
class PeriodEndCalculator {

    private final Account account;
    private final ProfitCenter profitCenter;
    private final TimeLevel timeLevel;
    private final ValuationLevel valuationLevel;
    private final TransactionCurrency transactionCurrency;
    /**
     * True unless the account type's value type is 3; when true postDifferences compares running
     * balances, otherwise each period's value on its own.
     */
    private final boolean cumulative;
    /**
     * Set when the context is a RateChangeContext; then the last period comes from the context's
     * last changed month instead of the entries and rates.
     */
    private final boolean isRateChange;
    private final AVUpdateEnhancer.Context context;

    /**
     * All entries that are calculating the currency differences for every period end balance.
     */
    private final Map<PeriodEndValueKey, ValueEntry> entries;
    /**
     * Storage and revision are fixed at construction, so every entry created later loads its
     * stored values from the same revision of the current transaction.
     */
    private final LNValueStorage valueStorage;
    private final Revision revision;

    /**
     * Creates a new PeriodEndCalculator
     *
     * @param account           account
     * @param poc               poc
     * @param timeLevel         time level
     * @param valuationLevel    type level
     * @param transactionCurrency transaction currency
     * @param context           context
     */
    PeriodEndCalculator(Account account, ProfitCenter poc, TimeLevel timeLevel, ValuationLevel valuationLevel, TransactionCurrency transactionCurrency,
                        AVUpdateEnhancer.Context context) {
        this.entries = new UnifiedMap<>();
        this.account = account;
        this.profitCenter = poc;
        this.timeLevel = timeLevel;
        this.valuationLevel = valuationLevel;
        this.transactionCurrency = transactionCurrency;
        this.cumulative = account.getAccountType().getValueType() != 3;
        this.valueStorage = LNValueStorage.current();
        this.revision = Transaction.current().getRevision();
        this.context = context;
        isRateChange = context instanceof RateChangeContext;
    }

    /**
     * Adds values contained in the given long array to the relevant value entry, given the display currency and transaction type. All modified values will be
     * considered while calculating the difference amounts.
     *
     * @param updateArray array of values
     * @param displayCurr display currency
     * @param trType      transaction type
     * @param partnerItem lelp
     */
    void addValues(LongArray updateArray, DisplayCurrency displayCurr, TransactionType trType, LegalEntityPartnerItem partnerItem) {
        // Default transaction types fold into the account's default group, so their values share
        // one entry with that group.
        TransactionGroup transGroup = resolveGroup(this.account, trType);
        ValueEntry entry = getOrCreateEntry(new PeriodEndValueKey(displayCurr, transGroup, partnerItem));
        // Only non-zero amounts are passed on; zero slots leave the entry unchanged.
        for (int i = updateArray.getOffset(); i < updateArray.getLength(); i++) {
            long amount = updateArray.getValue(i);
            if (amount != 0) {
                entry.addValue(i, amount);
            }
        }
        // Counterpart entries are created now, so calculateDifferences later finds a local entry
        // for every foreign one.
        touchKeys(displayCurr, transGroup, partnerItem);
    }

    /**
     * Clears potential period end value (e.g. from carry forward)
     *
     * @param displayCurr  the display currency
     * @param transactionGroup transaction group
     * @param partnerItem LELP
     * @param periodIndex  the period index
     */
    void clearValue(DisplayCurrency displayCurr, TransactionGroup transactionGroup, LegalEntityPartnerItem partnerItem, int periodIndex) {
        // Creating the entry loads its stored values first, then a zero amount is passed for the
        // period; touchKeys creates the counterparts as in addValues.
        getOrCreateEntry(new PeriodEndValueKey(displayCurr, transactionGroup, partnerItem)).addValue(periodIndex, 0L);
        touchKeys(displayCurr, transactionGroup, partnerItem);
    }

    /**
     * Calculates the differences for all keys in a foreign display currency.
     *
     * @param updates          updates (will be written to)
     */
    void calculateDifferences(final AVUpdateMap updates) {

        // One details manager for the profit center's financial area supplies the period-end rates
        // for all keys.
        CurrencyConversionDetailsManager ccDetailsManager = context.getOrCreateCurrencyDetailsManager(profitCenter.getFinancialArea());

        // Local-currency keys only serve as the base of comparison; postDifferences reads entries
        // with get and adds no keys, so iterating keySet while posting leaves the map unchanged.
        for (PeriodEndValueKey key : this.entries.keySet()) {
            if (!key.getDisplayCurrency().equals(this.transactionCurrency.getDisplayCurrency())) {
                postDifferences(key, ccDetailsManager, updates);
            }
        }
    }

    /**
     * Makes sure all relevant keys are touched.
     *
     * @param displayCurr  the display currency
     * @param transGroup   the updated trans group
     * @param partnerItem the lel partner
     */
    private void touchKeys(DisplayCurrency displayCurr, TransactionGroup transGroup, LegalEntityPartnerItem partnerItem) {
        // A local key with conversions to, for example, two display currencies creates two foreign
        // entries; a foreign key only needs the local entry.
        if (displayCurr.equals(this.transactionCurrency.getDisplayCurrency())) {
            for (CurrencyConversion currencyConversion : this.profitCenter.getCurrencySupport().getActiveCurrencyConversionsBySource(transactionCurrency)) {
                getOrCreateEntry(new PeriodEndValueKey(currencyConversion.getDisplayCurrency(), transGroup, partnerItem));
            }
        } else {
            getOrCreateEntry(new PeriodEndValueKey(transactionCurrency.getDisplayCurrency(), transGroup, partnerItem));
        }
    }

    /**
     * @param key of entry
     * @return entry for the given key; creates it if not found
     */
    private ValueEntry getOrCreateEntry(PeriodEndValueKey key) {
        // Stored values load only once, when the entry is first created; values added later go on
        // top of them.
        ValueEntry entry = entries.get(key);
        if (entry == null) {
            entry = new ValueEntry();
            loadStoredValues(key, entry);
            entries.put(key, entry);
        }
        return entry;
    }

    /**
     * Posts currency difference for the given key if relevant information is available.
     *
     * @param key                         key for which difference will be calculated
     * @param ccDetailsManager            currency conversion details manager
     * @param updates                     map of updates to write results to
     */
    private void postDifferences(PeriodEndValueKey key, CurrencyConversionDetailsManager ccDetailsManager,
                                 final AVUpdateMap updates) {
        // Rates indexed by period, picked per period through
        // CurrencyConversionDetailsUtil.getRate.
        double[] relevantRate = ccDetailsManager.getPeriodEndRates(this.timeLevel, this.transactionCurrency, key.getDisplayCurrency());

        // Uses the key group's currency difference type when the currency difference account
        // shares that group's category, otherwise the default group's type of that account's
        // category.
        CurrencyDifferenceTransactionType currencyDiffTrType = this.account.getCurrencyDifferenceAccount().getTransactionCategory().equals(
                key.getTransactionGroup().getTransactionCategory()) ? key.getTransactionGroup().getCurrencyDifferenceTT() : this.account
                .getCurrencyDifferenceAccount().getTransactionCategory().getDefaultTransactionGroup().getCurrencyDifferenceTT();

        // No null check here: touchKeys created this local entry alongside every foreign key.
        final ValueEntry localCurrEntry = this.entries.get(new PeriodEndValueKey(this.transactionCurrency.getDisplayCurrency(), key.getTransactionGroup(), key.getPartnerItem()));
        final ValueEntry currEntry = this.entries.get(key);

        final int localCurrDigits = this.transactionCurrency.getDecimalDigits();
        final int displayDigits = key.getDisplayCurrency().getDecimalDigits();

        // The loop starts at the earlier first index of both entries; earlier periods enter only
        // through the opening sums up to firstPeriod - 1.
        final int firstPeriod = Math.min(localCurrEntry.getFirstIndex(), currEntry.getFirstIndex());
        final int lastPeriod = lastPeriodIndex(ccDetailsManager, key.getDisplayCurrency(), localCurrEntry, currEntry);
        long localCurrCumul = localCurrEntry.sumUpTo(firstPeriod - 1);
        long displayCurrCumul = currEntry.sumUpTo(firstPeriod - 1);
        // The data map ties the posting to this account and group; loadStoredValues reads the
        // currency difference account back through the same map.
        final AdditionalValueSourceDataMap dataMap = new AdditionalValueSourceDataMap(account.getObjectID(), key.getTransactionGroup().getByteID());

        for (int p = firstPeriod; p <= lastPeriod; p++) {
            if (this.cumulative) {
                localCurrCumul += localCurrEntry.getValue(p);
                displayCurrCumul += currEntry.getValue(p);
            } else {
                localCurrCumul = localCurrEntry.getValue(p);
                displayCurrCumul = currEntry.getValue(p);
            }

            // Example in cumulative mode: a local balance of 100 that converts to 200 at the
            // period's rate, against a display balance of 190, gives preview 10.
            long preview = CurrencyConversionDetailsManager.calculateDisplayValue(CurrencyConversionDetailsUtil.getRate(relevantRate, p), localCurrCumul, localCurrDigits,
                    displayDigits) - displayCurrCumul;
            if (preview != 0) {
                updates.getOrCreateUpdate(account.getCurrencyDifferenceAccount(), this.profitCenter, this.timeLevel, this.valuationLevel, this.transactionCurrency).addEntry(p, key.getDisplayCurrency(),
                        currencyDiffTrType, key.getPartnerItem(), preview, ValueSource.PERIOD_END, dataMap);
                // Adding the posted gap keeps cumulative mode from posting it again in later
                // periods; with no new values and an unchanged rate the next preview is 0. In
                // non-cumulative mode the balance is replaced at the next period anyway.
                displayCurrCumul += preview;

                // also post the difference for the carried forward account
                if (this.account instanceof BookableAccount && ((BookableAccount) account).getGeneralLedgerCarriedForwardAccount() != null) {
                    BookableAccount carriedForwardAccount = ((BookableAccount) account).getGeneralLedgerCarriedForwardAccount();
                    final AdditionalValueSourceDataMap carriedForwardDataMap = new AdditionalValueSourceDataMap(carriedForwardAccount.getObjectID(), key.getTransactionGroup().getByteID());
                    AccountValueUpdate accountUpdate = updates.getOrCreateUpdate(carriedForwardAccount.getCurrencyDifferenceAccount(),
                            this.profitCenter, this.timeLevel, this.valuationLevel, this.transactionCurrency);

                    // Same category rule as for the main account, applied to the carried-forward
                    // account's currency difference account.
                    CurrencyDifferenceTransactionType transactionType =
                            carriedForwardAccount.getCurrencyDifferenceAccount().getTransactionCategory().equals(
                                    key.getTransactionGroup().getTransactionCategory()) ? key.getTransactionGroup().getCurrencyDifferenceTT() : carriedForwardAccount
                                    .getCurrencyDifferenceAccount().getTransactionCategory().getDefaultTransactionGroup().getCurrencyDifferenceTT();

                    accountUpdate.addEntry(p, key.getDisplayCurrency(), transactionType, key.getPartnerItem(), preview,
                            ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO, carriedForwardDataMap);
                }
            }
        }
    }

    /**
     * Rate-change runs stop at the last changed month; otherwise the loop runs to the larger entry
     * size, or further if the rates manager reports a later relevant period end.
     */
    private int lastPeriodIndex(CurrencyConversionDetailsManager ccDetailsManager, DisplayCurrency dispCurr, ValueEntry localCurrEntry, ValueEntry currEntry) {
        if (this.isRateChange) {
            return ((RateChangeContext) context).getLastChangedMonthIndex();
        } else {
            final int maxFromEntries = Math.max(localCurrEntry.size(), currEntry.size());
            return Math.max(maxFromEntries, ccDetailsManager.getLastRelevantPeriodEndIndex(this.timeLevel, this.transactionCurrency, dispCurr));
        }
    }

    /**
     * @param sourceHolder   financial holder of value entry
     * @param transactionType transaction type of value entry
     * @return the relevant transaction group for the given parameters
     */
    private TransactionGroup resolveGroup(Account sourceHolder, TransactionType transactionType) {
        // Non-default types keep their own group; default types map to the source account's
        // default group.
        if (!transactionType.isDefaultTransactionType()) {
            return transactionType.getTransactionGroup();
        }

        return sourceHolder.getTransactionCategory().getDefaultTransactionGroup();
    }

    private ValueEntry loadStoredValues(PeriodEndValueKey key, ValueEntry entryToFill) {
        // Before the model is initialized nothing is loaded and the entry starts empty.
        if (ModelRoot.isModelInitialized()) {
            final MutableValueKey commonMutableKey = new MutableValueKey()
                    .setValueHolder(this.account)
                    .setFinancialValueHolder(this.profitCenter)
                    .setTimeLevel(this.timeLevel)
                    .setValuationLevel(this.valuationLevel)
                    .setTransactionType(key.getTransactionGroup().getTransactionTypeOIDs())
                    .setTransactionCurrency(this.transactionCurrency)
                    .setDisplayCurrency(key.getDisplayCurrency())
                    .setLegalEntityPartner(key.getPartnerItem());

            // exclude value sources not relevant for the period end calculation
            commonMutableKey.setExcludeValueSources(ValueSourceGroup.PERIOD_END_CALCULATION_EXCLUSION);
            // First read: the account's own values for all transaction types of the group, minus
            // the excluded value sources.
            addStoredValue(entryToFill, commonMutableKey);

            // For a foreign key, period-end values stored on the currency difference account under
            // this account's data map are added. Differences stored earlier therefore count in the
            // display balance, and only the remaining gap is posted.
            if (isForeignCurrency(key.getDisplayCurrency())) {
                // get values of the currency difference account for display currency
                Account currDiffAc = this.account.getCurrencyDifferenceAccount();
                final AdditionalValueSourceDataMap dataMap = new AdditionalValueSourceDataMap(this.account.getObjectID(), key.getTransactionGroup().getByteID());
                // The shared key is changed after the first read, so that read must stay before
                // this call.
                commonMutableKey.setValueHolder(currDiffAc)
                        .setExcludeValueSources(ValueSourceGroup.EMPTY)
                        .setValueSourceGroup(ValueSourceGroup.PERIOD_END_DEFAULT)
                        .setAdditionalValueSourceDataMap(dataMap);

                // With matching categories the group's transaction type OIDs still on the key
                // apply; otherwise each group of the currency difference account's category is
                // read through its currency difference type into the same entry.
                if (currDiffAc.getTransactionCategory().equals(this.account.getTransactionCategory())) {
                    addStoredValue(entryToFill, commonMutableKey);
                } else {
                    for (TransactionGroup transactionGroup : currDiffAc.getTransactionCategory().getTransactionGroups()) {
                        commonMutableKey.setTransactionType(transactionGroup.getCurrencyDifferenceTT().getObjectID());
                        addStoredValue(entryToFill, commonMutableKey);
                    }
                }
            }
        }

        return entryToFill;
    }

    private void addStoredValue(ValueEntry entryToFill, MutableValueKey commonMutableKey) {
        // The context predicate decides whether stored values take part; if it rejects the key,
        // nothing is added.
        if (context.getCalculationIncludesDatabaseValuesPredicate().test(commonMutableKey)) {
            entryToFill.addNonZeroValues(this.valueStorage.getValue(revision, commonMutableKey));
        }
    }

    /**
     * @return true if display currency is not the same as local currency, false otherwise
     */
    private boolean isForeignCurrency(DisplayCurrency dispCurr) {
        return !dispCurr.equals(this.transactionCurrency.getDisplayCurrency());
    }

}

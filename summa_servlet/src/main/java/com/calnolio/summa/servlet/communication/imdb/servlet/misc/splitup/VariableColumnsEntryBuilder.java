/*
 * Produces split-up correction entries for three kinds of value sources. It walks organisation
 * references, then the legal entity partner items booked below each, then one or all transaction
 * currencies, and hands each combination to a per-type SplitUpEntryCreator. A single
 * MutableValueKey from the caller is overwritten for every combination before the creator reads
 * values with it. Partner items are cached in the current transaction's context, and currency
 * conversion details managers in a caller-owned map keyed by financial area. Each combination
 * takes the direct route or the rate route, depending on whether the transaction currency's own
 * display currency matches the requested one.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyConversionMethodManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only the handler map and the next builder, both fixed at construction; everything that
 * changes per call, such as the value key and the caches, comes in as parameters.
 */
class VariableColumnsEntryBuilder implements ValueSourceBasedEntryBuilder {

    /**
     * Every ValueSourceType constant needs an entry here, because the add methods call the
     * looked-up handler without a null check. The two saldo switch types each get their own
     * SaldoSwitchSplitUp instance.
     */
    private final Map<ValueSourceType, SplitUpEntryCreator> valueSourceHandlers = new HashMap<>();
    /**
     * Returned by getNextValueSourceBasedEntryBuilder as the following builder in the chain.
     */
    private final CurrencyConversionEntryBuilder nextEntryBuilder = new CurrencyConversionEntryBuilder();

    VariableColumnsEntryBuilder() {
        valueSourceHandlers.put(ValueSourceType.RETAINED_EARNINGS_UPDATE_ENHANCER, new SubLedgerCarryForwardSplitUp());
        valueSourceHandlers.put(ValueSourceType.SALDO_SWITCH_ENHANCER, new SaldoSwitchSplitUp());
        valueSourceHandlers.put(ValueSourceType.CONSOLIDATION_SALDO_SWITCH_ENHANCER, new SaldoSwitchSplitUp());
    }

    @Override
    public void addEntries(Account account,
                                         Period executionPeriod,
                                         TimeLevel timeLevel,
                                         ValuationLevel valuationLevel,
                                         LegalEntityPartner ledp,
                                         TransactionType txnType,
                                         Set<OrganisationElementReferenceWrapper> orgRefWrappers,
                                         SplitUpFacade facade,
                                         IdentifiableViewCache idViewCache,
                                         Map<FinancialArea, CurrencyConversionDetailsManager> detailsManagerCache,
                                         MutableValueKey reusableValueKey,
                                         SplitUpBuilder.SaldoSwitchContextType saldoSwitchContext,
                                         TransactionCurrency currency,
                                         DisplayCurrency displayCurrency,
                                         @Nullable ScaledProgressBarStatusUpdater statusUpdater) {

        // The order matters: parentReferences is replaced when SALDO_SWITCH_ENHANCER comes up and
        // is never reset. So CONSOLIDATION_SALDO_SWITCH_ENHANCER, which follows it, walks the same
        // expanded set, and only RETAINED_EARNINGS_UPDATE_ENHANCER sees the references as given.
        final ValueSourceType[] valueSourceTypesToHandle = {
                ValueSourceType.RETAINED_EARNINGS_UPDATE_ENHANCER,
                ValueSourceType.SALDO_SWITCH_ENHANCER,
                ValueSourceType.CONSOLIDATION_SALDO_SWITCH_ENHANCER
        };

        Set<OrganisationElementReferenceWrapper> parentReferences = orgRefWrappers;
        // The current transaction's context serves as the store for partner items, so lookups
        // within the same transaction can reuse them.
        Transaction cache = Transaction.current();

        for (ValueSourceType valueSourceType : valueSourceTypesToHandle) {
            if (valueSourceType == ValueSourceType.SALDO_SWITCH_ENHANCER) {
                parentReferences = expandQuotedParents(orgRefWrappers);
            }

            for (OrganisationElementReferenceWrapper orgRefWrapper : parentReferences) {
                // Progress advances once per reference and value source type, before the relevance
                // check, so skipped references count too. With four references and no quoted
                // parents, one call reports 12 steps.
                if (statusUpdater != null) {
                    statusUpdater.progressedElements(1);
                }
                OrganisationElementReference organisationElementReference = orgRefWrapper.getOrganisationElementReference();
                // Only the plain saldo switch type is flagged for the relevance check; the
                // consolidation variant is checked like retained earnings.
                boolean isSaldoSwitchType = valueSourceType == ValueSourceType.SALDO_SWITCH_ENHANCER;

                if (!SplitUpBuilder.isRelevant(organisationElementReference, valuationLevel, isSaldoSwitchType)) {
                    continue;
                }
                FinancialArea financialArea = orgRefWrapper.getFinancialArea();
                // This is the same reference as organisationElementReference; it keys the
                // partner-item cache entries.
                OrganisationElementReference profitCenterReference = orgRefWrapper.getOrganisationElementReference();
                // Partner items are cached in the current transaction's context per profit center
                // reference, with the time level's byte ID, the account and the partner in the key so
                // different time levels, accounts or partners never share an entry.
                String cacheKey = "partnerCache" + timeLevel.getByteID() + "_" + account.getObjectID() + "_" + ledp.getObjectID();

                // Get legal entity partner items.
                @SuppressWarnings({"unchecked"})
                Set<LegalEntityPartnerItem> legalEntityPartnerItems = (Set<LegalEntityPartnerItem>) cache.getContext(profitCenterReference, cacheKey, null);
                // On a miss, the booked partner items in the reference's value holder hierarchy
                // are loaded, kept only where ledp equals or contains them, and stored. An empty
                // result is stored too, so it is not reloaded and produces no entries. The account
                // must be a BookableAccount here, otherwise the cast throws.
                if (legalEntityPartnerItems == null) {
                    legalEntityPartnerItems =
                        LNValueStorage.current().getBookedDimensionUsage().getBookedLegalEntityPartnerItemsInFinancialValueHolderHierarchy(profitCenterReference, (BookableAccount) account, timeLevel)
                            .stream().filter(ledp::equalsOrContains).collect(Collectors.toSet());
                    cache.setContext(profitCenterReference, cacheKey, legalEntityPartnerItems);
                }

                for (LegalEntityPartnerItem legalEntityPartnerItem : legalEntityPartnerItems) {
                    Month[] requestedMonths = executionPeriod.toMonthRange().toArray();
                    // startIndex is the position of the execution period's first month within the
                    // time level's month range; handlers receive it together with the requested
                    // months.
                    int startIndex = timeLevel.getMonthRange().indexOf(requestedMonths[0]);

                    // the same value key is reused for every entry
                    reusableValueKey.setValueHolder(account);
                    reusableValueKey.setTimeLevel(timeLevel);
                    reusableValueKey.setValuationLevel(valuationLevel);
                    // The value holder depends on the value source type, see
                    // selectFinancialValueHolder; the currencies are set later by the direct or
                    // rate path.
                    reusableValueKey.setFinancialValueHolder(selectFinancialValueHolder(orgRefWrapper, valueSourceType));
                    reusableValueKey.setLegalEntityPartner(legalEntityPartnerItem);
                    reusableValueKey.setTransactionType(new long[]{txnType.getObjectID()});

                    // With the all-currencies marker, each currency booked on the account in this
                    // financial area gets its own entries, all through the same key; otherwise
                    // only the given currency is used.
                    if (currency.isAllTransactionCurrencies()) {
                        Set<TransactionCurrency> bookedCurrencies = LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(account, financialArea);
                        for (TransactionCurrency bookedCurrency : bookedCurrencies) {
                            addConvertedEntry(account, timeLevel, valuationLevel, orgRefWrapper, txnType, legalEntityPartnerItem, bookedCurrency, displayCurrency,
                                facade, idViewCache, detailsManagerCache, reusableValueKey, requestedMonths, startIndex, valueSourceType, financialArea);
                        }
                    } else {
                        addConvertedEntry(account, timeLevel, valuationLevel, orgRefWrapper, txnType, legalEntityPartnerItem, currency, displayCurrency,
                            facade, idViewCache, detailsManagerCache, reusableValueKey, requestedMonths, startIndex, valueSourceType, financialArea);
                    }
                }
            }
        }
    }

    @Override
    public int getValueSourceCount() {
        // Counts the enum constants, three at present, matching the three types addEntries walks.
        return ValueSourceType.values().length;
    }

    /**
     * Retained earnings values are read at the wrapper's target. The saldo switch types read at
     * the reference itself when its profit center reference is quoted, and at the target
     * otherwise. The default branch is not reached with the three current constants.
     */
    private FinancialValueHolder selectFinancialValueHolder(OrganisationElementReferenceWrapper orgRefWrapper, ValueSourceType valueSourceType) {
        switch (valueSourceType) {
            case RETAINED_EARNINGS_UPDATE_ENHANCER:
                return orgRefWrapper.getTarget();
            case SALDO_SWITCH_ENHANCER:
            case CONSOLIDATION_SALDO_SWITCH_ENHANCER:
                return orgRefWrapper.isProfitCenterReferenceQuoted() ? orgRefWrapper.getOrganisationElementReference() : orgRefWrapper.getTarget();
            default:
                throw new IllegalStateException("snh: unexpected ValueSourceType " + valueSourceType.name());
        }
    }

    /**
     * Wrappers with a quoted parent are replaced by a new wrapper around that parent with a null
     * second argument, and all others are kept. Several children of one parent collapse into one
     * element only as far as the wrapper's equals and hashCode treat the new wrappers as equal.
     */
    private Set<OrganisationElementReferenceWrapper> expandQuotedParents(Set<OrganisationElementReferenceWrapper> orgRefWrappers) {
        Set<OrganisationElementReferenceWrapper> result = new HashSet<>();

        for (OrganisationElementReferenceWrapper orgRefWrapper : orgRefWrappers) {
            if (orgRefWrapper.hasQuotedParent()) {
                OrganisationElementReference quotedParent = orgRefWrapper.getQuotedParent();
                result.add(new OrganisationElementReferenceWrapper(quotedParent, null));
                continue;
            }
            result.add(orgRefWrapper);
        }
        return result;
    }

    private void addConvertedEntry(final Account account,
                                                 final TimeLevel timeLevel,
                                                 final ValuationLevel valuationLevel,
                                                 final OrganisationElementReferenceWrapper orgRefWrapper,
                                                 final TransactionType txnType,
                                                 final LegalEntityPartner legalEntityPartnerItem,
                                                 final TransactionCurrency currency,
                                                 final DisplayCurrency displayCurrency,
                                                 final SplitUpFacade facade,
                                                 final IdentifiableViewCache idViewCache,
                                                 final Map<FinancialArea, CurrencyConversionDetailsManager> detailsManagerCache,
                                                 final MutableValueKey reusableValueKey,
                                                 final Month[] requestedMonths,
                                                 final int startIndex,
                                                 final ValueSourceType valueSourceType,
                                                 FinancialArea financialArea) {

        // Three outcomes. If the display currencies differ and the target offers the requested one
        // among its active conversions for this currency, the rate path runs. If they are the
        // same, the direct path runs. If they differ but no active conversion exists, nothing is
        // added for this currency.
        if (currency.getDisplayCurrency().getObjectID() != displayCurrency.getObjectID()
            && orgRefWrapper.getTarget().getCurrencySupport().getDisplayCurrenciesExcludingInactiveCurrencyConversions(currency).contains(displayCurrency)) {
            addConvertedEntryWithRates(account, timeLevel, valuationLevel, orgRefWrapper, txnType,
                legalEntityPartnerItem, currency, displayCurrency, facade, idViewCache, detailsManagerCache,
                reusableValueKey, requestedMonths, startIndex, valueSourceType, financialArea);

        } else if (currency.getDisplayCurrency().getObjectID() == displayCurrency.getObjectID()) {
            addDirectEntry(account, timeLevel, valuationLevel, orgRefWrapper, txnType,
                legalEntityPartnerItem, currency, displayCurrency, facade, idViewCache,
                reusableValueKey, requestedMonths, startIndex, valueSourceType, financialArea);
        }
    }

    /**
     * Resolves the conversion data once per currency pair, fills the fields shared by all months
     * of the entry, and leaves the month values to the handler.
     */
    private void addConvertedEntryWithRates(final Account account,
                                                          final TimeLevel timeLevel,
                                                          final ValuationLevel valuationLevel,
                                                          final OrganisationElementReferenceWrapper orgRefWrapper,
                                                          final TransactionType txnType,
                                                          final LegalEntityPartner legalEntityPartnerItem,
                                                          final TransactionCurrency currency,
                                                          final DisplayCurrency displayCurrency,
                                                          final SplitUpFacade facade,
                                                          final IdentifiableViewCache idViewCache,
                                                          final Map<FinancialArea, CurrencyConversionDetailsManager> detailsManagerCache,
                                                          final MutableValueKey reusableValueKey,
                                                          final Month[] requestedMonths,
                                                          final int startIndex,
                                                          final ValueSourceType valueSourceType,
                                                          FinancialArea financialArea) {
        // Unlike addDirectEntry, this path sets only the transaction currency on the key.
        reusableValueKey.setTransactionCurrency(currency);

        // Details managers are cached per financial area in the caller's map, so currencies and
        // references in one area share one manager.
        CurrencyConversionDetailsManager detailsManager = getOrCreateDetailsManager(detailsManagerCache, financialArea);
        CurrencyConversionMethodManager currencyConversionMethodManager = detailsManager.getCurrencyConversionMethodManager(currency, displayCurrency);
        // The year-to-date rates cover the whole time level and are later read by month index.
        double[] yearToDateRates = detailsManager.getYearToDateRates(timeLevel, currency, displayCurrency);

        SplitUpEntryParameter.Builder splitUpEntryBuilder = new SplitUpEntryParameter.Builder();
        // These entries are always marked as correction entries without drilldown, and they carry
        // whether the reference is a consolidation unit storno reference.
        splitUpEntryBuilder
            .setFinancialArea((FinancialAreaTreeDataNode) idViewCache.getIdentifiableView(financialArea))
            .setFinancialValueHolder(idViewCache.getIdentifiableView(orgRefWrapper.getFinancialValueHolderForSplitUp()))
            .setDisplayCurrencyOfTransactionCurrency((DisplayCurrencyTreeDataNode) idViewCache.getIdentifiableView(currency.getDisplayCurrency()))
            .setTimeLevel(idViewCache.getIdentifiableView(timeLevel))
            .setValuationLevel(idViewCache.getIdentifiableView(valuationLevel))
            .setTransactionType(idViewCache.getIdentifiableView(txnType))
            .setLegalEntityPartner(idViewCache.getIdentifiableView(legalEntityPartnerItem))
            .isCorrectionEntry(true)
            .isDrilldownAvailable(false)
            .isConsolidationUnitStornoReference(orgRefWrapper.isConsolidationUnitStornoReference());

        // Only the plain saldo switch type records a value source on the entry; the other two
        // types leave it unset.
        if (valueSourceType == ValueSourceType.SALDO_SWITCH_ENHANCER) {
            splitUpEntryBuilder.setValueSource(ValueSource.SALDO_SWITCH.getByteID());
        }

        // The handler is chosen by type from the map filled in the constructor.
        SplitUpEntryCreator valueSourceHandler = valueSourceHandlers.get(valueSourceType);
        valueSourceHandler.writeEntryWithRates(account, timeLevel, currency, displayCurrency,
            facade, reusableValueKey, requestedMonths, startIndex, valueSourceType, detailsManager,
            currencyConversionMethodManager, yearToDateRates, splitUpEntryBuilder);
    }

    private void addDirectEntry(final Account account,
                                              final TimeLevel timeLevel,
                                              final ValuationLevel valuationLevel,
                                              final OrganisationElementReferenceWrapper orgRefWrapper,
                                              final TransactionType txnType,
                                              final LegalEntityPartner legalEntityPartnerItem,
                                              final TransactionCurrency currency,
                                              final DisplayCurrency displayCurrency,
                                              final SplitUpFacade facade,
                                              final IdentifiableViewCache idViewCache,
                                              final MutableValueKey reusableValueKey,
                                              final Month[] requestedMonths,
                                              final int startIndex,
                                              final ValueSourceType valueSourceType,
                                              FinancialArea financialArea) {
        reusableValueKey.setTransactionCurrency(currency);
        // The direct path sets both currencies on the shared key, since no conversion sits between
        // them.
        reusableValueKey.setDisplayCurrency(displayCurrency);

        // Same shared fields as in the rate path.
        SplitUpEntryParameter.Builder splitUpEntryBuilder = new SplitUpEntryParameter.Builder();
        splitUpEntryBuilder
            .setFinancialArea((FinancialAreaTreeDataNode) idViewCache.getIdentifiableView(financialArea))
            .setFinancialValueHolder(idViewCache.getIdentifiableView(orgRefWrapper.getFinancialValueHolderForSplitUp()))
            .setDisplayCurrencyOfTransactionCurrency((DisplayCurrencyTreeDataNode) idViewCache.getIdentifiableView(currency.getDisplayCurrency()))
            .setTimeLevel(idViewCache.getIdentifiableView(timeLevel))
            .setValuationLevel(idViewCache.getIdentifiableView(valuationLevel))
            .setTransactionType(idViewCache.getIdentifiableView(txnType))
            .setLegalEntityPartner(idViewCache.getIdentifiableView(legalEntityPartnerItem))
            .isCorrectionEntry(true)
            .isDrilldownAvailable(false)
            .isConsolidationUnitStornoReference(orgRefWrapper.isConsolidationUnitStornoReference());

        if (valueSourceType == ValueSourceType.SALDO_SWITCH_ENHANCER) {
            splitUpEntryBuilder.setValueSource(ValueSource.SALDO_SWITCH.getByteID());
        }

        SplitUpEntryCreator valueSourceHandler = valueSourceHandlers.get(valueSourceType);
        valueSourceHandler.writeEntry(account, timeLevel, currency, displayCurrency, facade, reusableValueKey, requestedMonths, startIndex, valueSourceType, splitUpEntryBuilder);
    }


    @Override
    public ValueSourceBasedEntryBuilder getNextValueSourceBasedEntryBuilder() {
        return nextEntryBuilder;
    }

    /**
     * Returns the cached {@link CurrencyConversionDetailsManager} for the given financialArea, creating it if absent.
     */
    private CurrencyConversionDetailsManager getOrCreateDetailsManager(Map<FinancialArea, CurrencyConversionDetailsManager> cache, FinancialArea financialArea) {
        // computeIfAbsent creates a manager only on the first request for an area; the manager
        // then lives as long as the caller's map.
        return cache.computeIfAbsent(financialArea, (v) -> new CurrencyConversionDetailsManager(financialArea));
    }

    /**
     * Mutable holder for two value arrays; either may be null until it is set.
     */
    static class TechnicalValueArrayPair {

        private TechnicalValueArray first;
        private TechnicalValueArray second;

        @Nullable
        TechnicalValueArray getFirst() {
            return first;
        }

        @Nullable
        TechnicalValueArray getSecond() {
            return second;
        }

        void setFirst(TechnicalValueArray value1) {
            this.first = value1;
        }

        void setSecond(TechnicalValueArray value2) {
            this.second = value2;
        }

        /**
         * True only once both arrays are non-null.
         */
        public boolean isSet() {
            return first != null && second != null;
        }
    }


    /**
     * Each constant maps to a handler and selects a financial value holder; addEntries fixes its
     * own processing order in a local array.
     */
    public enum ValueSourceType {
        RETAINED_EARNINGS_UPDATE_ENHANCER,
        SALDO_SWITCH_ENHANCER,
        CONSOLIDATION_SALDO_SWITCH_ENHANCER
    }
}

/*
 * Turns the booking entries of the context's account into split-up entries, one per matching
 * organisation element wrapper. collect2 first groups the wrappers by financial area and profit
 * center. It then builds one entry iterator per area, choosing the query by the account's unit
 * type and the context's currency, and drains those iterators through addEntry. With historical
 * rates enabled, an entry may yield a historical-rate entry, an average-rate entry, or both. The
 * historical ones are kept in a list and handed to the facade at the end; all others go straight
 * to the facade. Currency conversion managers are cached per financial area in a map given by the
 * caller.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.StornoBookingData;
import com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.AppendixManager;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateCurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateDefaultBERates;
import com.calnolio.summa.database.model.susaimport.DataSource;
import com.calnolio.summa.database.model.susaimport.SuSaImport;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup.SplitUpBuilder.SaldoSwitchContextType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.entry.ExtendedSplitUpEntry;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Collector that reads booked values from EntryManager queries and feeds them into the
 * SplitUpFacade obtained from the superclass.
 */
final class SplitUpEntryCollector extends SplitUpCollector {
    /**
     * When false, each nonzero corrected saldo is used as the display value without any rate
     * conversion.
     */
    private final boolean useHistoricalRates;
    /**
     * Cache used for every IdentifiableView placed into a split-up parameter and for the business
     * event views.
     */
    private final IdentifiableViewCache viewFactory;
    /**
     * Per-area cache of conversion managers, filled lazily by conversionManager; the caller's map
     * is changed in place.
     */
    private final Map<FinancialArea, CurrencyConversionDetailsManager> conversionManagers;

    /**
     * The conversion manager map is stored by reference, so managers created during collection
     * stay in it after this collector is done.
     */
    SplitUpEntryCollector(IdentifiableViewCache viewFactory, boolean useHistoricalRates, SplitUpFacade facade, SplitUpEntryContext2 context2, Map<FinancialArea, CurrencyConversionDetailsManager> conversionManagers) {
        super(facade, context2);

        this.viewFactory = viewFactory;
        this.useHistoricalRates = useHistoricalRates;
        this.conversionManagers = conversionManagers;
    }

    /**
     * Entry point called by the superclass. The three per-area maps built here share the same
     * financial area keys. For each area, the profit center set and the key set of the wrapper map
     * are filled in the same loop, so entries requested for that set can be mapped back to their
     * wrappers in addEntry.
     */
    @SuppressWarnings("MethodLength")
    @Override
    void collect2(TimeLevel timeLevel, ValuationLevel valuationLevel, Period period, SaldoSwitchContextType saldoSwitchContextType, Set<OrganisationElementReferenceWrapper> wrappers, @Nullable ScaledProgressBarStatusUpdater statusUpdater) {
        boolean hasUpdate = statusUpdater != null;
        Account account = getContext2().getAccount();
        long currencyId = getContext2().getTransactionCurrency().getObjectID();
        IdentifiableView displayCurrencyView = getContext2().getDisplayCurrency().createIdentifiableView();
        // The display currency is loaded again as a persistent object from the view's object id,
        // because the conversion and comparison calls below need the model object, not the view.
        DisplayCurrency displayCurrency = (DisplayCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(displayCurrencyView.getObjectID());
        TransactionType transactionType = getContext2().getTransactionType();
        // Receives only the historical-rate entries built in addEntry; every other entry is passed
        // to the facade as soon as it is built.
        List<ExtendedSplitUpEntry> addedEntries = new ArrayList<>();
        Map<FinancialArea, Iterator<BookingEntry>> bookingEntries = new HashMap<>();
        Map<FinancialArea, Set<ProfitCenter>> profitCenters = new HashMap<>();
        Map<FinancialArea, Map<ProfitCenter, Set<OrganisationElementReferenceWrapper>>> bookingValueHolderByProfitCenter = new HashMap<>();
        for (OrganisationElementReferenceWrapper wrapper : wrappers) {
            FinancialArea financialArea = wrapper.getFinancialArea();
            Map<ProfitCenter, Set<OrganisationElementReferenceWrapper>> wrappersByProfitCenter =
                    bookingValueHolderByProfitCenter.computeIfAbsent(financialArea, area -> new HashMap<>());
            Set<ProfitCenter> profitCenterSet = profitCenters.computeIfAbsent(financialArea, area -> new HashSet<>());
            QuoteDependentReferenceTarget target = wrapper.getTarget();

            Iterator<ProfitCenter> profitCenterIterator;
            // A wrapper that targets a whole financial area covers all of its profit centers; any
            // other target covers only its bottom-level profit centers.
            if (target instanceof FinancialArea) {
                profitCenterIterator = ((FinancialArea) target).getAllProfitCenters();
            } else {
                profitCenterIterator = target.getBottomLevelProfitCenterIterator();
            }

            while (profitCenterIterator.hasNext()) {
                ProfitCenter profitCenter = profitCenterIterator.next();

                profitCenterSet.add(profitCenter);

                Set<OrganisationElementReferenceWrapper> subWrappers =
                        wrappersByProfitCenter.computeIfAbsent(profitCenter, p -> new HashSet<>());

                // One profit center can map to several wrappers, and one wrapper to many profit
                // centers. Each booking entry on that profit center is later emitted once per
                // wrapper.
                subWrappers.add(wrapper);
            }
        }

        if (hasUpdate) {
            // Progress is scaled by the number of distinct financial areas, since the loop below
            // reports one step per area.
            statusUpdater.setCurrentScale(profitCenters.size(), 1);
        }

        // Only the iterators are set up here and progress is counted per area. Entries are read
        // later, when addEntries walks these iterators.
        profitCenters.forEach((financialArea, profitCnt) -> {
            Iterator<BookingEntry> entriesFor = entriesFor(timeLevel, valuationLevel, period, account, currencyId, displayCurrency, financialArea, profitCnt);
            // A null transaction type in the context means no filter; otherwise only entries whose
            // transaction type equals the context's one are kept.
            if (transactionType != null) {
                bookingEntries.put(financialArea, IteratorUtil.getFilterIterator(entriesFor, entry -> transactionType.equals(entry.getTransactionType())));
            } else {
                bookingEntries.put(financialArea, entriesFor);
            }

            if (hasUpdate) {
                statusUpdater.progressedElements(1);
            }
        });

        addEntries(timeLevel, saldoSwitchContextType, displayCurrency, valuationLevel, addedEntries, bookingValueHolderByProfitCenter, bookingEntries);

        // Runs only over the collected historical-rate entries, using the same display currency as
        // the entries themselves.
        getSplitUpFacade().calculateCorrespondingBEs(addedEntries, displayCurrency.createIdentifiableView());
    }

    /**
     * Picks the query by the account's unit type. Percentage and quantity accounts use the
     * matching technical transaction currency. Value accounts use either the context's currency id
     * or, when that id equals the fixed id 1355, every booked currency of the area. Any other unit
     * type gives an empty iterator, so that area adds nothing.
     */
    private Iterator<BookingEntry> entriesFor(TimeLevel timeLevel,
                                              ValuationLevel valuationLevel,
                                              Period period,
                                              Account account,
                                              long currencyId,
                                              DisplayCurrency currency,
                                              FinancialArea financialArea,
                                              Set<ProfitCenter> profitCenters) {
        // Einheitentyp: 12 Prozent, 13 Menge, 11 Wert
        if (account.getAccountType().getUnitType() == 12) {
            return entriesForPercentage(timeLevel, valuationLevel, period, account, currency, financialArea, profitCenters);
        } else if (account.getAccountType().getUnitType() == 13) {
            return entriesForQuantity(timeLevel, valuationLevel, period, account, currency, financialArea, profitCenters);
        } else if (account.getAccountType().getUnitType() == 11) {
            if (currencyId != 1355) {
                return entriesForCurrencyId(timeLevel, valuationLevel, period, account, currencyId, currency, financialArea, profitCenters);
            } else {
                return entriesForAllCurrencies(account, timeLevel, valuationLevel, period, currency, financialArea, profitCenters);
            }
        }

        return IteratorUtil.getEmptyIterator();
    }

    /**
     * Drains each area's iterator and gives every entry that area's profit-center-to-wrapper map,
     * so the lookup in addEntry stays within one area.
     */
    private void addEntries(TimeLevel timeLevel, SaldoSwitchContextType saldoSwitchContextType, DisplayCurrency currency, ValuationLevel valuationLevel, List<ExtendedSplitUpEntry> addedEntries, Map<FinancialArea, Map<ProfitCenter, Set<OrganisationElementReferenceWrapper>>> bookingValueHolderByProfitCenter, Map<FinancialArea, Iterator<BookingEntry>> bookingEntries) {
        for (Map.Entry<FinancialArea, Iterator<BookingEntry>> iteratorEntry : bookingEntries.entrySet()) {
            iteratorEntry.getValue().forEachRemaining(entry -> addEntry(entry, timeLevel, saldoSwitchContextType, currency, valuationLevel, addedEntries,
                    bookingValueHolderByProfitCenter.get(iteratorEntry.getKey())));
        }
    }

    /**
     * Loads the transaction currency by its object id; a missing object causes a runtime exception
     * rather than a null.
     */
    private IteratorUtil.MultipleIterator<BookingEntry> entriesForCurrencyId(TimeLevel timeLevel,
                                                                             ValuationLevel valuationLevel,
                                                                             Period period,
                                                                             Account account,
                                                                             long currencyId,
                                                                             DisplayCurrency currency,
                                                                             FinancialArea financialArea,
                                                                             Set<ProfitCenter> profitCenters) {
        TransactionCurrency transactionCurrency = (TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(currencyId);

        return entriesForTransactionCurrency(account, timeLevel, valuationLevel, period, financialArea, transactionCurrency, currency, profitCenters);
    }

    /**
     * Quantity values are read under the technical quantity currency, which
     * entriesForTransactionCurrency accepts without a convertibility check.
     */
    private IteratorUtil.MultipleIterator<BookingEntry> entriesForQuantity(TimeLevel timeLevel,
                                                                           ValuationLevel valuationLevel,
                                                                           Period period,
                                                                           Account account,
                                                                           DisplayCurrency currency,
                                                                           FinancialArea financialArea,
                                                                           Set<ProfitCenter> profitCenters) {
        return entriesForTransactionCurrency(account,
                timeLevel,
                valuationLevel,
                period,
                financialArea,
                SummaRoot.current().getCurrencyFacade().getTechnicalQuantityTransactionCurrency(),
                currency,
                profitCenters);
    }

    /**
     * Percentage values are read under the technical percentage currency, which also skips the
     * convertibility check.
     */
    private IteratorUtil.MultipleIterator<BookingEntry> entriesForPercentage(TimeLevel timeLevel,
                                                                             ValuationLevel valuationLevel,
                                                                             Period period,
                                                                             Account account,
                                                                             DisplayCurrency currency,
                                                                             FinancialArea financialArea,
                                                                             Set<ProfitCenter> profitCenters) {
        return entriesForTransactionCurrency(account,
                timeLevel,
                valuationLevel,
                period,
                financialArea,
                SummaRoot.current().getCurrencyFacade().getTechnicalPercentageTransactionCurrency(),
                currency,
                profitCenters);
    }

    /**
     * Builds one parameter per wrapper that is registered for the entry's profit center. The
     * values that do not depend on the wrapper are computed once, before the loop. Each wrapper
     * then gets its own builder, and the corrected saldo decides whether anything is emitted at
     * all.
     */
    @SuppressWarnings("MethodLength")
    private void addEntry(BookingEntry entry, TimeLevel timeLevel, SaldoSwitchContextType saldoSwitchContextType, DisplayCurrency currency,
                          ValuationLevel valuationLevel, List<ExtendedSplitUpEntry> addedEntries,
                          Map<ProfitCenter, Set<OrganisationElementReferenceWrapper>> bookingValueHolderByProfitCenter) {
        AdditionalBookingData additionalBookingData = entry.getAdditionalBookingData();
        // Entries without additional booking data get the empty text, so the builder never
        // receives a null booking text.
        TextData entryText = additionalBookingData != null ? additionalBookingData.getBookingText(entry) : Text.NIL;
        IdentifiableView transactionTypeView = entry.getTransactionType() != null ? viewFactory.getIdentifiableView(entry.getTransactionType()) : null;
        IdentifiableView legalEntityPartnerView = entry.getLegalEntityPartnerItem() != null ? viewFactory.getIdentifiableView(entry.getLegalEntityPartnerItem()) : null;
        // Cancellation is true for an appendix flagged as a cancel entry, or for any storno
        // booking data. The flag changes only which business event view the cache returns.
        boolean isAppendixCancellationBooking = additionalBookingData instanceof AppendixManager.Appendix && ((AppendixManager.Appendix) additionalBookingData).isCancelEntry()
                || additionalBookingData instanceof StornoBookingData;
        IdentifiableView businessEventView = viewFactory.getBusinessEventView(entry.getBusinessEvent(), isAppendixCancellationBooking);
        BusinessEvent businessEvent = entry.getBusinessEvent();
        String valueDescription = ValueDescriptionUtil.findValueDescription(entry);
        Month month = LisaTimeUtil.dateToLisaDay(entry.getDay()).toMonth();
        // The debit flag comes from the account's debit/credit type, not the entry's, and is
        // passed to applySaldoSwitch along with the context type.
        boolean debitEntry = entry.getAccount().getDebitCreditType() == DebitCreditType.DEBIT;
        FinancialArea financialArea = entry.getProfitCenter().getFinancialArea();
        TransactionCurrency transactionCurrency = entry.getTransactionCurrency();
        // Entries were requested for exactly this map's key set, so the lookup is expected to find
        // the wrapper set for the entry's profit center.
        for (OrganisationElementReferenceWrapper wrapper : bookingValueHolderByProfitCenter.get(entry.getProfitCenter())) {
            // For delta valuation levels, a wrapper is skipped when its booking valuation level
            // type does not fit the delta type, so the same entry can reach some wrappers and not
            // others.
            if (valuationLevel instanceof ValuationLevelDelta
                    && !SummaRoot.current().getOrganisationElementFacade()
                    .valuationLevelTypeFitsForBookingValuationLevelType(((ValuationLevelDelta) valuationLevel).getValuationLevelDeltaType(), wrapper.getBookingValuationLevelType())) {
                continue;
            }

            SplitUpEntryParameter.Builder builder = new SplitUpEntryParameter.Builder();
            builder.setMonth(month)
                    .setFinancialArea((FinancialAreaTreeDataNode) viewFactory.getIdentifiableView(financialArea))
                    .setFinancialValueHolder(viewFactory.getIdentifiableView(wrapper.getFinancialValueHolderForSplitUp()))
                    .setDisplayCurrencyOfTransactionCurrency(transactionCurrency.isTechnicalTransactionCurrency() ? null : transactionCurrency.getDisplayCurrency().createIdentifiableView())
                    .setTimeLevel(viewFactory.getIdentifiableView(timeLevel))
                    .setValuationLevel(viewFactory.getIdentifiableView(valuationLevel))
                    .setTransactionType(transactionTypeView)
                    .setLegalEntityPartner(legalEntityPartnerView)
                    .setBusinessEvent(businessEventView)
                    .setBlockName(blockName(entry))
                    .setBookingText(entryText)
                    .setValueDescription(valueDescription)
                    .isDrilldownAvailable(isDrilldownAvailable2(entry))
                    .isConsolidationUnitStornoReference(wrapper.isConsolidationUnitStornoReference());

            // The saldo is corrected per wrapper from the same entry value, debit flag and context
            // type, so it is the same for every wrapper of this entry.
            long correctedSaldo = applySaldoSwitch(entry.getValue(), debitEntry, saldoSwitchContextType);

            // A corrected saldo of zero produces no split-up entry for this wrapper.
            if (Double.compare(correctedSaldo, 0) != 0) {

                if (useHistoricalRates) {

                    // If the entry's currency already shows in the requested display currency, the
                    // saldo is used as is, with no rate.
                    if (entry.getTransactionCurrency().getDisplayCurrency().getObjectID() == currency.getObjectID()) {

                        // Persistentes Rate-BE ueberspringen
                        if (businessEvent instanceof PersistentHistoricalRateBE) {
                            // Entries belonging to a persistent historical rate business event are
                            // left out in the same-currency case.
                            continue;
                        }

                        builder.setDisplayCurrencyValue(correctedSaldo);
                        getSplitUpFacade().addSplitUpEntry(builder.buildParameter(), currency.createIdentifiableView());
                    } else {
                        // For a foreign currency the uncorrected-by-rate saldo is kept as the
                        // value in the transaction currency's own display currency, next to the
                        // converted value set below.
                        builder.setDisplayCurrencyOfTransactionCurrencyValue(correctedSaldo);

                        // A historical converter turns the saldo into a display value at its own
                        // rate. The entry is marked with its business event as the historical rate
                        // source and stored in addedEntries instead of going to the facade.
                        if (entry.getCurrencyConverter() instanceof HistoricalRateCurrencyConverter) {
                            builder.setDisplayCurrencyValue(entry.getCurrencyConverter().calculateDisplayValue(correctedSaldo, transactionCurrency, currency))
                                    .setRate(((HistoricalRateCurrencyConverter) entry.getCurrencyConverter()).getRate(currency))
                                    .setHistoricalRateBE(businessEventView)
                                    .setRateToolTipText(UIText.textDE("Historischer Kurs (%1)").param("%1", (Data) Text.safeValueOf(month.getLongNumericName())).build());

                            addedEntries.add(new ExtendedSplitUpEntry(builder.buildParameter()));
                        }

                        // A historical converter other than PersistentHistoricalRateDefaultBERates
                        // stops here, so it yields only the historical entry. Any other converter
                        // goes on to the average-rate entry. Example: a plain converter yields one
                        // average-rate entry. A PersistentHistoricalRateDefaultBERates converter
                        // yields the average-rate entry, plus a historical one if it is also a
                        // HistoricalRateCurrencyConverter.
                        if (entry.getCurrencyConverter() instanceof HistoricalRateCurrencyConverter && !(entry.getCurrencyConverter() instanceof PersistentHistoricalRateDefaultBERates)) {
                            continue;
                        }

                        // The same builder is used again, so this call sets the display value,
                        // rate and tooltip anew before the parameter is built for the facade.
                        addAverageRateEntry(timeLevel, saldoSwitchContextType, currency, entry, month, debitEntry, financialArea, transactionCurrency, builder);
                        getSplitUpFacade().addSplitUpEntry(builder.buildParameter(), currency.createIdentifiableView());
                    }
                } else {
                    builder.setDisplayCurrencyValue(correctedSaldo);
                    getSplitUpFacade().addSplitUpEntry(builder.buildParameter(), currency.createIdentifiableView());
                }
            }
        }
    }

    /**
     * Returns the empty string unless the additional data is an appendix. In that case the name is
     * looked up by the appendix's block index, and the business event must be a
     * DefaultBusinessEvent or the cast throws ClassCastException.
     */
    private String blockName(BookingEntry entry) {
        String blockName = "";
        AdditionalBookingData additionalBookingData = entry.getAdditionalBookingData();
        if (additionalBookingData instanceof AppendixManager.Appendix) {
            AppendixManager.Appendix appendix = (AppendixManager.Appendix) additionalBookingData;
            DefaultBusinessEvent businessEvent = (DefaultBusinessEvent) entry.getBusinessEvent();
            blockName = businessEvent.getBlockName(appendix.getBlockIndex());
        }

        return blockName;
    }

    /**
     * Technical currencies are always queried. Any other currency is queried only if
     * SplitUpBuilder finds it convertible to the display currency in this area; otherwise the
     * returned iterator has no sub-iterators.
     */
    private IteratorUtil.MultipleIterator<BookingEntry> entriesForTransactionCurrency(Account account,
                                                                                      TimeLevel timeLevel,
                                                                                      ValuationLevel valuationLevel,
                                                                                      Period period,
                                                                                      FinancialArea financialArea,
                                                                                      TransactionCurrency transactionCurrency,
                                                                                      DisplayCurrency currency,
                                                                                      Set<ProfitCenter> profitCenters) {
        IteratorUtil.MultipleIterator<BookingEntry> iterator = new IteratorUtil.MultipleIterator<>();
        if (transactionCurrency.isTechnicalTransactionCurrency() ||
                SplitUpBuilder.isDisplayConvertible(currency, financialArea, transactionCurrency)) {
            addEntriesForCurrency(account, timeLevel, valuationLevel, period, iterator, profitCenters, transactionCurrency);
        }

        return iterator;
    }

    /**
     * Collects the area's booked currencies that are not technical and are convertible to the
     * display currency. It then chains one entry query per currency into a single iterator, in the
     * set's iteration order.
     */
    private IteratorUtil.MultipleIterator<BookingEntry> entriesForAllCurrencies(Account account,
                                                                                TimeLevel timeLevel,
                                                                                ValuationLevel valuationLevel,
                                                                                Period period,
                                                                                DisplayCurrency currency,
                                                                                FinancialArea financialArea,
                                                                                Set<ProfitCenter> profitCenters) {
        IteratorUtil.MultipleIterator<BookingEntry> iterator = new IteratorUtil.MultipleIterator<>();

        List<TransactionCurrency> currencies = new ArrayList<>();
        // The booked currency set is cast without checks to a set of TransactionCurrency, so each
        // element is only checked when the loop uses it.
        Set<TransactionCurrency> transactionCurrencies = (Set<TransactionCurrency>) (Set) EntryManager.getBookedTransactionCurrencies(financialArea);
        for (TransactionCurrency transactionCurrency : transactionCurrencies) {
            if (!transactionCurrency.isTechnicalTransactionCurrency() &&
                    SplitUpBuilder.isDisplayConvertible(currency, financialArea, transactionCurrency)) {
                currencies.add(transactionCurrency);
            }
        }

        for (TransactionCurrency transactionCurrency : currencies) {
            addEntriesForCurrency(account, timeLevel, valuationLevel, period, iterator, profitCenters, transactionCurrency);
        }

        return iterator;
    }

    /**
     * Each query also carries the legal entity partner from the context, so all currency queries
     * share that partner restriction.
     */
    private void addEntriesForCurrency(Account account,
                                       TimeLevel timeLevel,
                                       ValuationLevel valuationLevel,
                                       Period period,
                                       IteratorUtil.MultipleIterator<BookingEntry> iterator,
                                       Set<ProfitCenter> profitCenters,
                                       TransactionCurrency transactionCurrency) {
        iterator.addIterator(EntryManager.getEntries(account, profitCenters, timeLevel, valuationLevel, getContext2().getLegalEntityPartner(), period, transactionCurrency));
    }

    /**
     * Computes the month offset of the entry from the first month of the time level's range and
     * uses it to get the per-month calculation method and the average rate. It then writes the
     * converted value, the rate and a tooltip naming the month into the builder.
     */
    private void addAverageRateEntry(TimeLevel timeLevel, SaldoSwitchContextType saldoSwitchContextType, DisplayCurrency currency, BookingEntry entry, Month month, boolean debitEntry, FinancialArea financialArea, TransactionCurrency transactionCurrency, SplitUpEntryParameter.Builder builder) {
        CurrencyConversionDetailsManager manager = conversionManager(financialArea);
        int monthRelative = month.subtract(timeLevel.getMonthRange().getFirstMonth());
        CalculationMethod calculationMethod = manager.getCurrencyConversionMethodManager(transactionCurrency, currency).getCalculationMethod(monthRelative);

        // Fuer Ist-Zeitebenen mit YTD-Kurs wird kein Durchschnittskurs ermittelt
        boolean usedYtd = timeLevel instanceof ActualTimeLevel && calculationMethod == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE;
        // With an actual time level and the YTD account-level method, no average rate is looked
        // up: rate and display value are both 0 and the tooltip is UIText.NIL.
        double rate = usedYtd ? 0 : manager.getAverageRate(timeLevel, monthRelative, transactionCurrency, currency);

        // The saldo is corrected again from the raw entry value with the same inputs as in
        // addEntry, so it equals the caller's corrected saldo.
        long correctedSaldo = applySaldoSwitch(entry.getValue(), debitEntry, saldoSwitchContextType);
        // The conversion also gets both currencies' decimal digit counts, because amounts are
        // stored as longs scaled by each currency's digits.
        long valueInDisplayCurrency = usedYtd ? 0 : CurrencyConversionDetailsManager.calculateDisplayValue(rate,
                correctedSaldo,
                transactionCurrency.getDecimalDigits(),
                currency.getDecimalDigits());
        UIText rateText = usedYtd ? UIText.NIL : UIText.textDE("Durchschnittskurs (%1)").param("%1", (Data) Text.safeValueOf(month.getLongNumericName())).build();
        builder.setDisplayCurrencyValue(valueInDisplayCurrency)
                .setRate(rate)
                .setRateToolTipText(rateText)
                .buildParameter();
    }

    /**
     * Drilldown needs the view-drilldown permission, a SuSa import business event and a parser
     * that supports it. The && order makes sure the cast to DefaultBusinessEvent only runs after
     * isSusaImport has confirmed the type.
     */
    private boolean isDrilldownAvailable2(BookingEntry entry) {
        BusinessEvent businessEvent = entry.getBusinessEvent();

        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.VIEW_DRILL_DOWN)
                && isSusaImport(businessEvent)
                && hasDrilldownParser((DefaultBusinessEvent) businessEvent);
    }

    private boolean isSusaImport(BusinessEvent businessEvent) {
        return businessEvent instanceof DefaultBusinessEvent && ((DefaultBusinessEvent) businessEvent).getDefaultBEType() == DefaultBEType.SUSA_IMPORT;
    }

    /**
     * Walks from the business event to its master SuSaImport, then to the data source and the
     * parser id, and returns false at the first null. If a parser id is found, the answer depends
     * on that parser's external booking driller type not being 1.
     */
    private boolean hasDrilldownParser(DefaultBusinessEvent businessEvent) {
        SuSaImport suSaImport = (SuSaImport) businessEvent.getMaster();
        if (suSaImport == null) {
            return false;
        }

        DataSource dataSource = suSaImport.getDataSource();
        if (dataSource == null) {
            return false;
        }

        Integer parserID = dataSource.getParserID();
        if (parserID == null) {
            return false;
        }

        return SuSaParserMetaInfo.get(parserID).getExternalBookingDrillerType() != 1;
    }

    /**
     * Creates at most one manager per financial area in the shared map, so later entries of the
     * same area reuse the manager's cached method and rate lookups.
     */
    private CurrencyConversionDetailsManager conversionManager(FinancialArea area) {
        return conversionManagers.computeIfAbsent(area, key -> new CurrencyConversionDetailsManager(area));
    }
}

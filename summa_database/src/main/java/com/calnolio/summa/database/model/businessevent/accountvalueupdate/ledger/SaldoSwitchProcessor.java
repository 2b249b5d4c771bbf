/*
 * Switches balances between a debit and a credit account for one time level, working on an
 * AVUpdateMap and on per-side value caches. A stored value is cancelled by booking its negation,
 * and what was booked is recorded in the debit or credit information context. The context is
 * picked by DebitCreditType through a lookup function. The SaldoSwitchType decides the value
 * holder used for booking and for caching, and seeds the set of booked partner tuples.
 * registerUpdateCombination fills updateCombinations, which cacheValueUpdateFor hands to the value
 * cache together with a callback that extends the booked-partner set. addBooking also forwards
 * each booking to the processor manager when one is set; the account factory leaves it null.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.DimensionsCache;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.SaldoSwitchInformationProviderCapable.DebitCreditType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.TransientTuple;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LongArray;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.Nullable;

/**
 * Representation of a saldo switch processor
 */
class SaldoSwitchProcessor {
    // the time level for which this saldo switch is valid.
    // note that a saldo switch is always valid for exactly one time level
    private final TimeLevel timeLevel;

    /**
     * Base value holder of this processor; the SaldoSwitchType derives from it the holder used for
     * bookings, the holder used for caching, and the initially booked partner combinations.
     */
    private final FinancialValueHolder financialValueHolder;

    /**
     * Per-side information contexts, built once in the constructor from the same type, time level
     * and enhancer context but with the debit or credit account; each owns that side's account,
     * booking cache and value cache.
     */
    private final SaldoSwitchInformationProviderCapable debitContext;
    private final SaldoSwitchInformationProviderCapable creditContext;
    /**
     * Receives a copy of every non-zero booking made through addBooking; null for account saldo
     * switches, and expected to be a ConsolidationProcessorManager when consolidation entries are
     * booked.
     */
    private final ProcessorManager processorManager;
    /**
     * Resolves a DebitCreditType to debitContext or creditContext, so every per-side method goes
     * through one lookup instead of branching itself.
     */
    private final Function<SaldoSwitchInformationProviderCapable.DebitCreditType,
            SaldoSwitchInformationProviderCapable> informationProviderByType;

    /**
     * Set of (profit center, value holder) tuples already booked; the initial empty set is
     * replaced in the constructor and later grown by cacheValueUpdateFor through its profit-center
     * callback.
     */
    private Set<Tuple<LegalEntityPartnerItem,FinancialValueHolder>> cachedBookedLegalEntityPartners = new HashSet();

    // the ledgerSaldoSwitchHandler used by this saldo switch
    private LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler;

    /**
     * Chooses how value holders, value types and applicability are derived;
     * CONSOLIDATION_SALDO_SWITCH also switches computeTupleValues to the consolidation booking
     * path.
     */
    private final SaldoSwitchType saldoSwitchType;

    /**
     * stores all combinations that this saldo switch updates.
     * A delta level is stored together with its encompassing groups; deltas are ordered before groups.<br>
     * signature is: [ValuationLevel[DisplayCurrency[set of profit-centers]]]
     */
    private final Map<ValuationLevel, Map<DisplayCurrency, Set<LegalEntityPartnerItem>>> updateCombinations =
            new TreeMap<>((o1, o2) -> {
                // Any ValuationLevelDelta sorts before any ValuationLevelGroup regardless of IDs,
                // e.g. a delta with ID 9 precedes a group with ID 2, so iteration visits deltas
                // before the groups they roll into.
                if (o1 instanceof ValuationLevelDelta && o2 instanceof ValuationLevelGroup) {
                    return -1;
                } else if (o1 instanceof ValuationLevelGroup && o2 instanceof ValuationLevelDelta) {
                    return 1;
                }
                // Levels of the same kind are ordered by object ID; two levels with equal IDs
                // compare as 0 and therefore share one map entry.
                if (o1.getObjectID() < o2.getObjectID()) {
                    return -1;
                } else if (o1.getObjectID() > o2.getObjectID()) {
                    return 1;
                } else {
                    return 0;
                }
            });

    /**
     * Creates a processor for an account saldo switch; it gets no processor manager, so its
     * bookings are not forwarded anywhere beyond the update map and the value cache.
     */
    static SaldoSwitchProcessor createAccountProcessor(BookableAccount debitAccount,
                                                       BookableAccount creditAccount,
                                                       FinancialValueHolder financialValueHolder,
                                                       TimeLevel timeLevel,
                                                       AVUpdateEnhancer.Context context){
        return new SaldoSwitchProcessor(debitAccount, creditAccount, financialValueHolder, timeLevel,
                context, SaldoSwitchType.ACCOUNT_SALDO_SWITCH, null);
    }

    /**
     * Creates a processor for a position saldo switch whose bookings are also reported to the
     * given SaldoSwitchProcessorManager.
     */
    static SaldoSwitchProcessor createPositionProcessor(BookableAccount debitAccount,
                                                       BookableAccount creditAccount,
                                                       FinancialValueHolder financialValueHolder,
                                                       TimeLevel timeLevel,
                                                       AVUpdateEnhancer.Context context,
                                                       SaldoSwitchProcessorManager processorManager){
        return new SaldoSwitchProcessor(debitAccount, creditAccount, financialValueHolder, timeLevel,
                context, SaldoSwitchType.POSITION_SALDO_SWITCH, processorManager);
    }

    /**
     * Creates a processor for a consolidation saldo switch; its manager is later cast back to
     * ConsolidationProcessorManager to sum reference balances, so it has to be of that type.
     */
    static SaldoSwitchProcessor createConsolidationProcessor(BookableAccount debitAccount,
                                                             BookableAccount creditAccount,
                                                             FinancialValueHolder financialValueHolder,
                                                             TimeLevel timeLevel,
                                                             AVUpdateEnhancer.Context context,
                                                             ConsolidationProcessorManager processorManager){
        return new SaldoSwitchProcessor(debitAccount, creditAccount, financialValueHolder, timeLevel,
                context, SaldoSwitchType.CONSOLIDATION_SALDO_SWITCH, processorManager);
    }

    SaldoSwitchProcessor(BookableAccount debitAccount,
                         BookableAccount creditAccount,
                         FinancialValueHolder financialValueHolder,
                         TimeLevel timeLevel,
                         AVUpdateEnhancer.Context context,
                         SaldoSwitchType saldoSwitchType,
                         ProcessorManager processorManager) {
        // Takes the shared handler instance; it resolves transaction types, consolidation
        // accounting areas and booking value holders for this processor.
        ledgerSaldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();
        this.financialValueHolder = financialValueHolder;
        this.timeLevel = timeLevel;
        this.processorManager = processorManager;
        this.saldoSwitchType = saldoSwitchType;
        this.debitContext = new SaldoSwitchInformationProviderCapable.SaldoSwitchInformationContext(
                saldoSwitchType, debitAccount, timeLevel, context
        );
        this.creditContext = new SaldoSwitchInformationProviderCapable.SaldoSwitchInformationContext(
                saldoSwitchType, creditAccount, timeLevel, context
        );
        // The lambda captures the already assigned context fields, so it must be created after
        // both contexts exist.
        this.informationProviderByType = (SaldoSwitchInformationProviderCapable.DebitCreditType type) -> {
            switch (type) {
                case DEBIT:
                    return debitContext;
                case CREDIT:
                    return creditContext;
                default:
                    // Any DebitCreditType constant other than DEBIT or CREDIT falls through to
                    // here and aborts with an IllegalArgumentException.
                    throw new IllegalArgumentException("snh: unknown type: " + type.name());
            }
        };
        // Seeds the booked-partner set from the combinations the switch type finds already booked
        // for both accounts at this time level and value holder; this overwrites the field
        // initializer.
        this.cachedBookedLegalEntityPartners = saldoSwitchType.getBookedCombinations(
            timeLevel, this.financialValueHolder, debitAccount,creditAccount
        ).collect(Collectors.toSet());
    }

    LedgerSaldoSwitchHandler getLedgerSaldoSwitchHandler() {
        return ledgerSaldoSwitchHandler;
    }

    /**
     * Returns the account of the debit or credit context; for a period-end booking, addBooking
     * later swaps it for that account's currency difference account.
     */
    BookableAccount getAccountByType(DebitCreditType type) {
        return informationProviderByType.apply(type).getAccount();
    }

    Map<ValuationLevel, Map<DisplayCurrency, Set<LegalEntityPartnerItem>>> getUpdateCombinations() {
        return updateCombinations;
    }

    /**
     * Adds the profit center under level and currency, creating inner map and set on demand; a set
     * ignores a profit center registered twice. For a delta level the same profit center is also
     * added under every group the dimensions cache reports for it, e.g. delta D in groups G1 and
     * G2 yields entries under D, G1 and G2.
     */
    void registerUpdateCombination(ValuationLevel valuationLevel,
                                   DisplayCurrency displayCurrency,
                                   LegalEntityPartnerItem profitCenter,
                                   DimensionsCache dimensionsCache) {
        updateCombinations.computeIfAbsent(valuationLevel, (level) -> new HashMap<>()
        ).computeIfAbsent(displayCurrency, (dispCurr) -> new HashSet<>(
        )).add(profitCenter);
        if (valuationLevel instanceof ValuationLevelDelta) {
            for (ValuationLevelGroup group : dimensionsCache
                    .getValuationLevelGroupsFor( (ValuationLevelDelta)valuationLevel)) {
                updateCombinations.computeIfAbsent(group, (level) -> new HashMap<>()
                ).computeIfAbsent(displayCurrency, (dispCurr) -> new HashSet<>()
                ).add( profitCenter);
            }
        }
    }

    /**
     * adds a booking to the value update.
     * @param amount bookings with an amount of zero are ignored
     */
    void addBooking(
            int transactionGroup,
            ValuationLevel valuationLevel,
            TransactionType transactionType,
            DisplayCurrency displayCurrency,
            LegalEntityPartnerItem profitCenter,
            long amount,
            FinancialValueHolder consolidationAccountingArea,
            ValueSource valueSource,
            AVUpdateMap avUpdateMap,
            DebitCreditType targetType
    ) {
        // A zero amount skips everything below: no update entry, no cache entry and no manager
        // call.
        if ( amount != 0) {
            // put the new value into the updateMap
            SaldoSwitchInformationProviderCapable provider =
                    informationProviderByType.apply(targetType);
            BookableAccount account = provider.getAccount();
            // The value holder for the booking is derived by the switch type from the handler, the
            // target account's parent position, this processor's holder and the caller's holder.
            FinancialValueHolder fvhForBooking = saldoSwitchType.getFinancialValueHolderForBooking(
                    ledgerSaldoSwitchHandler,
                    account.getParentPosition(),
                    financialValueHolder,
                    consolidationAccountingArea    // the 'old' fvh passed in addBooking
            );
            AdditionalValueSourceDataMap
                    additionalValueSourceDataMap = null;
            // For the two period-end sources the entry goes to the currency difference account
            // instead; the data map keeps the original account's ID so the entry can be traced
            // back to it.
            if (valueSource == ValueSource.SALDO_SWITCHED_PERIOD_END ||
                    valueSource == ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END) {
                additionalValueSourceDataMap = new AdditionalValueSourceDataMap(account.getObjectID());
                // use currency difference account
                account = account.getCurrencyDifferenceAccount();
            }
            // Reuses or creates the update keyed by account, value holder, this processor's time
            // level, valuation level and transaction currency, so repeated bookings on one key add
            // to one update.
            AccountValueUpdate update = avUpdateMap.getOrCreateUpdate(
                    account, fvhForBooking,
                    timeLevel,
                    valuationLevel,
                    displayCurrency.getTransactionCurrency()
            );
            update.addEntry(transactionGroup,displayCurrency, transactionType,
                    profitCenter, amount, valueSource, additionalValueSourceDataMap);

            final SaldoSwitchValueType saldoSwitchValueType =
                    saldoSwitchType.getSaldoSwitchValueType(transactionType);
            // The side cache is filled with the caller's holder and the value type derived from
            // the transaction type, not with fvhForBooking, so later saldo lookups must use the
            // same holder the caller passed here.
            provider.cacheBooking(consolidationAccountingArea,valuationLevel,transactionGroup,displayCurrency,
                    profitCenter, amount, valueSource, transactionType, saldoSwitchValueType);

            // The manager receives the possibly swapped account and the booking value holder, i.e.
            // exactly where the entry was written.
            if (this.processorManager != null ) {
                this.processorManager.updateValue(transactionGroup, valuationLevel, transactionType,
                        displayCurrency, profitCenter,amount,this,account, fvhForBooking);
            }
        }
    }

    /**
     * Lets the handler pick the transaction type from the sign or size of the amount for the
     * account of the given side.
     */
    TransactionType getTransactionTypeFor(long amount, DebitCreditType type){
        return ledgerSaldoSwitchHandler.getTransactionTypeFor(getAccountByType(type), amount);
    }

    /**
     * involves caching the target AVUpdate.
     *
     * @param avUpdate the target AVUpdate
     * @param type specifies if {@code avUpdate} is either a debit or a credit target,
     *             determining for which account the cache shall be retrieved.
     * @see SaldoSwitchProcessor#cacheValueUpdateFor(AccountValueUpdate, DebitCreditType, Account)
     */
    void cacheValueUpdate(AccountValueUpdate avUpdate, DebitCreditType type) {
        // Caches without a specific account, which is passed on as null.
        cacheValueUpdateFor(avUpdate, type, null);
    }

    /**
     * caches the target AVUpdate for a specific {@code account}.
     * <p>
     *
     * @param avUpdate the target AVUpdate
     * @param type specifies if {@code avUpdate} is either a debit or a credit target,
     *             determining for which account the cache shall be retrieved.
     * @param account may be {@code null}.
     *                Forwarded to
     *                {@link SaldoSwitchInformationProviderCapable.ValueCache#cacheUpdate(AccountValueUpdate, FinancialValueHolder, Map,
     *                Account, Consumer)}.
     * @see SaldoSwitchType#getCachingFinancialValueHolder(FinancialValueHolder, AccountValueUpdate)
     */
    void cacheValueUpdateFor(AccountValueUpdate avUpdate, DebitCreditType type, @Nullable Account account) {
        // The switch type decides which holder the cached values are filed under, based on this
        // processor's holder and the update.
        FinancialValueHolder cachingFVH =
                saldoSwitchType.getCachingFinancialValueHolder(financialValueHolder, avUpdate);
        // Callback for the value cache: each profit center it reports is recorded in the
        // booked-partner set paired with the caching holder, so getTuplesFor and
        // getCachedBookedPartners see it afterwards.
        Consumer<LegalEntityPartnerItem> pcAdder =
                (LegalEntityPartnerItem profitCenter)->{
                    cachedBookedLegalEntityPartners.add(
                            new TransientTuple<>(profitCenter, cachingFVH));
                };

        // Hands the update to the side's value cache together with the current updateCombinations,
        // so only combinations registered before this call take part in the transfer.
        informationProviderByType.apply(type).getValueCache().transferUpdate(avUpdate, cachingFVH, updateCombinations,
                account, pcAdder);

    }

    /**
     * Reads one group's cached saldo without restricting to a transaction group, which is passed
     * as null.
     */
    long getSaldoValue(ValuationLevel timeLevel,
                       int groupId,
                       DisplayCurrency displayCurrency,
                       LegalEntityPartnerItem profitCenter,
                       FinancialValueHolder consolidationAccountingArea,
                       DebitCreditType targetType,
                       SaldoSwitchValueType valueType
    ) {
        return getSaldoValueForGroup(timeLevel, groupId, displayCurrency, profitCenter,
                consolidationAccountingArea, null, targetType, valueType);
    }

    long getSaldoValueForGroup(ValuationLevel timeLevel,
                       int groupId,
                       DisplayCurrency displayCurrency,
                       LegalEntityPartnerItem profitCenter,
                       FinancialValueHolder consolidationAccountingArea,
                       TransactionGroup transactionGroup,
                       DebitCreditType targetType,
                       SaldoSwitchValueType valueType
    ) {
        // The cached array is indexed by group ID; e.g. groupId 3 returns the fourth slot of the
        // array for this level, currency, profit center and holder.
        LongArray residualSaldo =
                fetchSaldoValues(timeLevel, displayCurrency, profitCenter, consolidationAccountingArea, transactionGroup,
                        targetType, valueType);
        return residualSaldo.getValue(groupId);
    }

    /**
     * @return the {@link LongArray} of saldo values cached for the given target type
     */
    LongArray getSaldoValues(
            ValuationLevel timeLevel,
            DisplayCurrency displayCurrency,
            LegalEntityPartnerItem profitCenter,
            FinancialValueHolder consolidationAccountingArea,
            DebitCreditType targetType,
            SaldoSwitchValueType valueType
    ) {
       // Same lookup as getSaldoValueForGroup but returns the whole array across groups instead of
       // a single slot.
       return fetchSaldoValues(timeLevel, displayCurrency, profitCenter, consolidationAccountingArea, null,
                targetType, valueType);
    }

    /**
     * @param transactionGroup may be {@code null}
     * @return the {@link LongArray} of saldo values cached for the given target type
     */
    private LongArray fetchSaldoValues(
            ValuationLevel timeLevel,
            DisplayCurrency displayCurrency,
            LegalEntityPartnerItem profitCenter,
            FinancialValueHolder consolidationAccountingArea,
            @Nullable TransactionGroup transactionGroup,
            DebitCreditType targetType,
            SaldoSwitchValueType valueType
    ) {
        // Values come from the value cache of the chosen side, so debit and credit lookups never
        // read each other's caches.
        return informationProviderByType.apply(targetType).
                getValueCache().getValueArray(timeLevel,displayCurrency,profitCenter, consolidationAccountingArea,
            transactionGroup,valueType);
    }

    FinancialValueHolder getFinancialValueHolder() {
        return financialValueHolder;
    }

    TimeLevel getTimeLevel() {
        return timeLevel;
    }

    @Override
    public String toString() {
        return "SaldoSwitchProcessor{" +
                "timeLevel=" + timeLevel +
                ", bookingConsolidatable=" + financialValueHolder +
                ", debitContext=" + debitContext.getAccount() +
                ", creditContext=" + creditContext.getAccount() +
                ", cachedBookedLegalEntityPartners.size=" + (cachedBookedLegalEntityPartners==null ?0:cachedBookedLegalEntityPartners.size()) +
                ", updatecombinations.size=" + getUpdateCombinations().values().stream().mapToLong(
                e1 -> e1.values().stream().mapToLong(
                        Set::size
                ).sum()
        ).sum() +
                '}';
    }

    /**
     * reads the booked value of the given combination from the value database.
     * @param groupId can be zero
     * @param additionalSourceData can be null
     */
    long getBookedValue(TransactionType transactionType,
                        ValuationLevel valuationLevel,
                        int groupId,
                        DisplayCurrency displayCurrency,
                        LegalEntityPartnerItem profitCenter,
                        FinancialValueHolder financialValueHolder,
                        ValueSource sourceType,
                        @Nullable AdditionalValueSourceDataMap additionalSourceData,
                        BookableAccount forAccount
    ) {
        // A display currency without a transaction currency cannot be resolved in the value
        // database, so this fails early with an IllegalStateException.
        TransactionCurrency transactionCurrency = displayCurrency.getTransactionCurrency();
        if (transactionCurrency == null) {
            throw new IllegalStateException("snh: for displayCurrency=" +displayCurrency+" is corresponding transactionCurrency null!");
        }
        // Uses this processor's time level but the holder passed as a parameter, which shadows the
        // field; the additional data map and group ID then pick one value out of the enhanced
        // persistent value.
        return ValueDatabaseFacade.getEnhancedPersistentValue(
                forAccount,
                financialValueHolder,
                timeLevel,
                valuationLevel,
                displayCurrency,
                transactionCurrency,
                profitCenter,
                transactionType,
                sourceType).getValueFor(additionalSourceData, groupId);
    }

    /**
     * gets all tuples of the cachedBookedLegalEntityPartners that match profitCenter
     * @param profitCenter optionnal profitCenter to filter for.
     *                     if {@code null}: no filter is applied
     * @return all tuples of the cachedBookedLegalEntityPartners that match profitCenter
     */
    Collection<Tuple<LegalEntityPartnerItem,FinancialValueHolder>>
    getTuplesFor(@Nullable LegalEntityPartnerItem profitCenter){
        // Builds a new set on each call, so callers can change the result without touching the
        // cached tuples; only the first tuple component is compared.
        return getCachedBookedPartners().stream()
                .filter((tuple)->profitCenter==null || tuple.getA().equals(profitCenter))
                .collect(Collectors.toSet())
                ;
    }

    private void accumulateTupleValue(
            Map< LegalEntityPartnerItem, TupleValue> tupleMap,
            LegalEntityPartnerItem profitCenter,
            TupleValue tupleValue
    ) {
        // Creates an empty accumulator the first time a profit center appears and adds the given
        // value into it, so several persistent values of one profit center are summed.
        TupleValue accumulator = tupleMap.computeIfAbsent(profitCenter, (pc) -> new TupleValue());
        accumulator.add(tupleValue);
        return;
    }

    /**
     * books the values of the given profit centers on the account of the target type and on its
     * currency difference account.
     * @return a map containing the accumulated TupleValue per profit center booked
     */
    Map<LegalEntityPartnerItem, TupleValue> computeTupleValues(
            int groupId,
            ValuationLevel timeLevel,
            DisplayCurrency displayCurrency,
            FinancialValueHolder consolidationAccountingArea,
            Set<LegalEntityPartnerItem> profitCenters,
            ValueSource sourceType,
            AVUpdateMap avUpdateMap,
            DebitCreditType targetType
    ) {
        // Books in two passes into one shared result: first the given source on the target account
        // without extra data, then the period-end part of the source on its currency difference
        // account with a data map keyed by the target account ID.
        SaldoSwitchInformationProviderCapable provider =
                informationProviderByType.apply(targetType);
        BookableAccount account = provider.getAccount();

        // simply process this and order it by
        //   profitCenter -> TupleValue

        Map<LegalEntityPartnerItem, TupleValue> result = new UnifiedMap<>();

        AdditionalValueSourceDataMap differenceDataMap = new AdditionalValueSourceDataMap(account.getObjectID());
        if (this.saldoSwitchType == SaldoSwitchType.CONSOLIDATION_SALDO_SWITCH) {
            // For consolidation the accounting area is resolved from the account's parent position
            // and the passed holder; its default profit center is used both to read stored values
            // and as the holder of the new entries.
            ConsolidationAccountingArea consoAreaBase = this.getLedgerSaldoSwitchHandler()
                    .getConsolidationAccountingAreaOrNullFor(account.getParentPosition(),
                            consolidationAccountingArea);

            bookConsolidationValues(groupId, timeLevel, displayCurrency, consolidationAccountingArea,
                    profitCenters,
                    sourceType, null, avUpdateMap, account, result, consoAreaBase);

            bookConsolidationValues(groupId, timeLevel, displayCurrency, consolidationAccountingArea,
                    profitCenters,
                    ValueSource.getPeriodEndPart(sourceType), differenceDataMap, avUpdateMap,
                    account.getCurrencyDifferenceAccount(), result, consoAreaBase);
        } else {
            // For account and position switches each stored value is cancelled through addBooking,
            // which also fills the side cache and notifies any manager.
            bookAccountEntries(groupId, timeLevel, displayCurrency, consolidationAccountingArea, profitCenters,
                    sourceType, null, avUpdateMap, targetType, account, result);

            bookAccountEntries(groupId, timeLevel, displayCurrency, consolidationAccountingArea, profitCenters,
                    ValueSource.getPeriodEndPart(sourceType), differenceDataMap, avUpdateMap, targetType,
                    account.getCurrencyDifferenceAccount(), result);
        }

        return result;
    }

    Set<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getCachedBookedPartners() {
        return cachedBookedLegalEntityPartners;
    }

    boolean isSwitchable(FinancialPosition debitPosition, FinancialPosition creditPosition, ValuationLevel timeLevel,
                         DisplayCurrency displayCurrency, LegalEntityPartnerItem profitCenter,
                         TimeLevel consolidatableTimeLevel, FinancialValueHolder financialValueHolder) {
        return saldoSwitchType.isApplicable(
                debitPosition, creditPosition, timeLevel, displayCurrency,profitCenter, consolidatableTimeLevel,
                financialValueHolder
        );
    }

    /**
     * Two tuple slots: A takes the most recent amount of the scratch tuple, and B additionally
     * collects it only for the two period-end sources, so the period-end share can be told apart
     * after accumulation.
     */
    private void accumulateValue(ValueSource valueSource,
                                 TupleValue tupleValue,
                                 long adjustedAmount) {
        // The first component is overwritten by each call, which also clears the second; the
        // second then takes the amount only for the two period-end sources.
        tupleValue.setA(adjustedAmount);
        if (valueSource == ValueSource.SALDO_SWITCHED_PERIOD_END ||
                valueSource == ValueSource.CONSOLIDATION_SALDO_SWITCHED_PERIOD_END) {
            tupleValue.addB(adjustedAmount);
        }
    }

    /**
     * The account parameter only selects which persisted values are read; addBooking resolves its
     * target account itself from targetType and swaps to the currency difference account for
     * period-end sources.
     */
    private void bookAccountEntries(int groupId,
                                    ValuationLevel valuationLevel,
                                    DisplayCurrency displayCurrency,
                                    FinancialValueHolder consolidationAccountingArea,
                                    Set<LegalEntityPartnerItem> profitCenters,
                                    ValueSource sourceType,
                                    AdditionalValueSourceDataMap additionalValueSourceDataMap,
                                    AVUpdateMap avUpdateMap,
                                    DebitCreditType targetType,
                                    BookableAccount account,
                                    Map<LegalEntityPartnerItem, TupleValue> result) {

        Iterator<PersistentValue> persistentValueIterator =
                getPersistentValueIterator(valuationLevel, displayCurrency,
                        profitCenters, consolidationAccountingArea, account, sourceType);

        // One scratch tuple serves the whole loop; accumulateValue resets it per value before it
        // is added into the profit center's accumulator.
        TupleValue tupleValue = new TupleValue();
        persistentValueIterator.forEachRemaining((PersistentValue persistentValue ) -> {
                    LegalEntityPartnerItem profitCenter = (LegalEntityPartnerItem) persistentValue.getLegalEntityPartner();
                    TransactionType oldTransactionType = persistentValue.getTransactionType();

                    long savedValue = persistentValue.getEnhancedPersistentValue(sourceType)
                            .getValueFor(additionalValueSourceDataMap, groupId);
                    // Negating the stored value cancels it, e.g. a stored 250 becomes a booking of
                    // -250 that brings the balance to zero; a stored 0 produces no booking but
                    // still adds a zero tuple.
                    long amount = -savedValue;

                    // put the new value into the updateMap
                    addBooking(groupId, valuationLevel, oldTransactionType, displayCurrency,
                            profitCenter, amount, consolidationAccountingArea, sourceType,
                            avUpdateMap, targetType);
                    accumulateValue(sourceType, tupleValue, amount);

                    accumulateTupleValue(result, profitCenter, tupleValue);

                }
        );
    }

    private void bookConsolidationValues(
                            int groupId, ValuationLevel valuationLevel,
                            DisplayCurrency displayCurrency,
                            FinancialValueHolder consolidationAccountingArea,
                            Set<LegalEntityPartnerItem> profitCenters,
                            ValueSource sourceType,
                            AdditionalValueSourceDataMap additionalValueSourceDataMap,
                            AVUpdateMap avUpdateMap,
                            BookableAccount account,
                            Map<LegalEntityPartnerItem, TupleValue> result,
                            ConsolidationAccountingArea consoAreaBase) {
        // Stored values are read under the default profit center of the consolidation area rather
        // than the passed holder.
        Iterator<PersistentValue> persistentValueIterator =
                getPersistentValueIterator(valuationLevel, displayCurrency,
                        profitCenters, consoAreaBase.getDefaultProfitCenter(), account, sourceType);

        // The bound method reference casts and dereferences the manager right here, so a manager
        // that is null or not a ConsolidationProcessorManager fails before any value is processed.
        bookConsolidationEntries(groupId, account, valuationLevel, displayCurrency, consolidationAccountingArea,
                avUpdateMap, result, consoAreaBase, sourceType, additionalValueSourceDataMap,
                persistentValueIterator,
                ((ConsolidationProcessorManager)processorManager)::sumReferenceBalances
                );
    }


    /**
     * books the negated persistent values on the default profit center of {@code consoAreaBase}
     * and accumulates the canceled old values per profit center into {@code result}.
     * @param sumTestedBefore supplies the canceled old value-source values for the child references
     */
    private void bookConsolidationEntries(int groupId,
                                          BookableAccount account,
                                          ValuationLevel valuationLevel,
                                          DisplayCurrency displayCurrency,
                                          FinancialValueHolder consolidationAccountingArea,
                                          AVUpdateMap avUpdateMap,
                                          Map<LegalEntityPartnerItem, TupleValue> result,
                                          ConsolidationAccountingArea consoAreaBase,
                                          ValueSource sourceType,
                                          AdditionalValueSourceDataMap additionalValueSourceDataMap,
                                          Iterator<PersistentValue> persistentValueIterator,

                                          ConsolidationBookable sumTestedBefore
    ) {
        // Unlike bookAccountEntries this path writes update entries directly, so there is no
        // zero-amount check, no side-cache entry and no manager updateValue call for these
        // bookings.
        TupleValue tupleValue = new TupleValue();

        persistentValueIterator.forEachRemaining(
                (PersistentValue persistentValue ) -> {
                    LegalEntityPartnerItem profitCenter = (LegalEntityPartnerItem) persistentValue.getLegalEntityPartner();
                    TransactionType oldTransactionType = persistentValue.getTransactionType();
                    long savedValue = persistentValue.getEnhancedPersistentValue(sourceType)
                            .getValueFor(additionalValueSourceDataMap, groupId);
                    long amount = -savedValue;


                    // The summed canceled old values of child references, not the negated stored
                    // amount, are what gets accumulated into the result for this profit center.
                    long oldBalance = sumTestedBefore.getAllCanceledOldValueSourceValuesForChildReferences(groupId,
                            oldTransactionType,
                            valuationLevel,
                            displayCurrency,
                            consolidationAccountingArea,
                            consoAreaBase,
                            profitCenter,
                            amount,
                            this,
                            account);

                    // put the new value into the updateMap
                    AccountValueUpdate update = avUpdateMap.getOrCreateUpdate(account,
                            consoAreaBase.getDefaultProfitCenter(),
                            getTimeLevel(),
                            valuationLevel, displayCurrency.getTransactionCurrency());
                    // The negated amount is recorded under the entry's original profit center and
                    // transaction type, while the update itself is keyed by the default profit
                    // center of the consolidation area.
                    update.addEntry(groupId, displayCurrency,
                            oldTransactionType,
                            profitCenter, amount, sourceType,
                            additionalValueSourceDataMap);

                    accumulateValue(sourceType, tupleValue, oldBalance);

                    accumulateTupleValue(result, profitCenter, tupleValue);
                }
                );
    }


    private Iterator<PersistentValue> getPersistentValueIterator(ValuationLevel valuationLevel,
                                                                 DisplayCurrency displayCurrency,
                                                                 Set<LegalEntityPartnerItem> profitCenters,
                                                                 FinancialValueHolder consolidationAccountingArea,
                                                                 BookableAccount account,
                                                                 ValueSource valueSource) {
        TransactionCurrency transactionCurrency = displayCurrency.getTransactionCurrency();
        // Checked only when assertions are enabled; otherwise a null transaction currency is
        // passed on to the value database query.
        assert transactionCurrency != null;

        Iterator<PersistentValue> persistentValueIterator =
                new IteratorUtil.FilterIterator<PersistentValue>(
                        ValueDatabaseFacade.getPersistentValues(account,
                                consolidationAccountingArea,
                                timeLevel, valuationLevel, displayCurrency, transactionCurrency)) {
                    @Override
                    public boolean accept(PersistentValue persistentValue) {
                        // Keeps only values whose legal entity partner is one of the requested
                        // profit centers and that carry the requested value source, so values of
                        // other sources are never cancelled.
                        return profitCenters.contains(persistentValue.getLegalEntityPartner())
                                &&  persistentValue.containsValueSource(valueSource);
                    }
                };
        return persistentValueIterator;
    }

    /**
     * Shape of ConsolidationProcessorManager.sumReferenceBalances as used by
     * bookConsolidationValues; it receives the processor and account so the implementation can
     * read saldo data for the child references.
     */
    @FunctionalInterface
    interface ConsolidationBookable {
        long getAllCanceledOldValueSourceValuesForChildReferences(
                int transGroup,
                TransactionType transactionType,
                ValuationLevel valuationLevelGroup,
                DisplayCurrency displayCurrency,
                FinancialValueHolder consolidationAccountingArea,
                ConsolidationAccountingArea consoAreaBase,
                LegalEntityPartnerItem profitCenter,
                long amount,
                SaldoSwitchProcessor processor,
                BookableAccount account);


    }
}

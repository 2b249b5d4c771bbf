package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValuationLevelValueAccess;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.DimensionsCache;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ln.imdb.Revision;
import ln.imdb.persistent.LongArray;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cache for pending value updates.
 */
class ValueCache {

    /** Pending updates by merge key and transaction currency */
    private final Map<MergeUpdateKey, Map<TransactionCurrency, AccountValueUpdate>> updateCache;

    /** Cache key for loaded values */
    private final LedgerCacheKey lookupKey;

    /** Value holder the saldo switch is performed on. */
    private final ValueHolder valueHolder;

    /** The dimensions cache */
    private final DimensionsCache dimensionsCache;

    /** Current revision */
    private final Revision revision;

    /** Time level of values being cached */
    private final TimeLevel timeLevel;

    /** Saldo switch to be performed */
    private final SaldoSwitchType saldoSwitchType;

    /** Cached flag: !ModelRoot.isModelInitialized() */
    private final boolean modelNotInitialized;

    /** Maps LedgerCacheKey instances -> LongArray instances (loaded values) */
    private final ConcurrentHashMap<LedgerCacheKey, LongArray> arrayCache;

    /** Predicate for value calculation context */
    private final Predicate<MutableValueKey> includesDatabaseValuesPredicate;

    /**
     * Creates a new ValueCache.
     *
     * @param valueHolder    the valueHolder to be processed
     * @param timeLevel      time level of values being cached
     * @param saldoSwitchType saldo switch to be performed
     * @param context        calculation context
     */
    ValueCache(ValueHolder valueHolder, TimeLevel timeLevel, SaldoSwitchType saldoSwitchType, AVUpdateEnhancer.Context context) {
        // Pending updates, grouped by merge key and then by transaction currency. Each pending
        // update holds the entries added by addValue and transferUpdate until they are written.
        this.updateCache = new UnifiedMap<>();
        this.lookupKey = new LedgerCacheKey();
        // For an account saldo switch the given holder is used as is. Otherwise its parent
        // position is used, so merge keys and stored-value lookups for other switch types all go
        // against the parent position.
        this.valueHolder = (saldoSwitchType == SaldoSwitchType.ACCOUNT_SALDO_SWITCH) ? valueHolder : valueHolder.getParentPosition();
        // The revision is read once, so every stored-value load made through this cache reads the
        // same state of the current transaction.
        this.revision = Transaction.current().getRevision();
        this.timeLevel = timeLevel;
        this.saldoSwitchType = saldoSwitchType;
        this.dimensionsCache = context.getDimensionsCache();
        // The flag is read once. While the model is not initialized, stored values are never
        // loaded and sums contain only pending updates.
        this.modelNotInitialized = !ModelRoot.isModelInitialized();
        // Sums that have been loaded, by LedgerCacheKey. recordEntry keeps them current in place,
        // and transferEntries drops them when entries move.
        this.arrayCache = new ConcurrentHashMap<>();
        this.includesDatabaseValuesPredicate = context.getCalculationIncludesDatabaseValuesPredicate();
    }

    /**
     * Adds a new value to a cached update.
     *
     * @param account     the account (first PositionDimValue)
     * @param poc         posting object or consolidation item (second PositionDimValue)
     * @param values      the valuation level
     * @param index       the index
     * @param displayCurr currency
     * @param partnerItem lelp
     * @param amount      value
     * @param valueSource value source
     * @param trType      transaction type
     */
    void addValue(Account account, FinancialValueHolder poc, ValuationLevel values, int index, DisplayCurrency displayCurr, LegalEntityPartnerItem partnerItem,
                  long amount, ValueSource valueSource, TransactionType trType, SaldoSwitchValueType valueType) {
        // The entry is recorded under the given level. If that level is a delta, it is also
        // recorded under every valuation level group containing it, so group-level sums include
        // the same amount.
        recordEntry(account, poc, values, index, displayCurr, partnerItem, amount, valueSource, trType, valueType);

        if (values instanceof ValuationLevelDelta) {
            for (ValuationLevelGroup vlg : dimensionsCache.getValuationLevelGroupsFor((ValuationLevelDelta) values)) {
                recordEntry(account, poc, vlg, index, displayCurr, partnerItem, amount, valueSource, trType, valueType);
            }
        }
    }

    /**
     * Move all value information from an AccountValueUpdate into the provided collections if matching the provided account.
     *
     * @param oldUpdate AVU
     * @param poc       poc
     * @param lop       lelps of period
     * @param account   account
     */
    void transferUpdate(AccountValueUpdate oldUpdate, FinancialValueHolder poc, Map<ValuationLevel, Map<DisplayCurrency, Set<LegalEntityPartnerItem>>> lop,
                        Account account, Consumer<LegalEntityPartnerItem> modifiedConsumer) {
        ValuationLevel originalLevel = oldUpdate.getValuationLevel();
        transferEntries(originalLevel, oldUpdate, poc, lop, account, modifiedConsumer);

        if (originalLevel instanceof ValuationLevelDelta) {
            for (ValuationLevelGroup vlg : dimensionsCache.getValuationLevelGroupsFor((ValuationLevelDelta) originalLevel)) {
                transferEntries(vlg, oldUpdate, poc, lop, account, modifiedConsumer);
            }
        }
    }

    /**
     * Records an entry.
     */
    private void recordEntry(Account account, FinancialValueHolder poc, ValuationLevel values, int index, DisplayCurrency displayCurr, LegalEntityPartnerItem partnerItem,
                             long amount, ValueSource valueSource, TransactionType trType, SaldoSwitchValueType valueType) {
        // The transaction currency comes from the display currency. Entries in different display
        // currencies of one transaction currency therefore land in the same update.
        AccountValueUpdate avu = getOrCreateUpdate(valueType.resolveHolder(account), poc, values, displayCurr.getTransactionCurrency());

        // A null partner is keyed by the default partner's id. This lets it hit the same cached
        // array that getValueArray loads with a non-null partner.
        LegalEntityPartnerItem defaultLelp = SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();

        avu.addEntry(index, displayCurr, trType, partnerItem, amount, valueSource);

        // lookupKey is one shared, mutable key used only for the lookup below and never put into
        // arrayCache. recordEntry must not run concurrently with itself, because every call
        // rewrites this key.
        lookupKey.setFinancialValueHolderId(poc.getObjectID());
        lookupKey.setPartnerId(partnerItem == null ? defaultLelp.getObjectID() : partnerItem.getObjectID());
        lookupKey.setValuationLevelId(values.getObjectID());
        lookupKey.setDisplayCurrencyId(displayCurr.getObjectID());
        lookupKey.setValueType(valueType);
        TransactionGroup trGroup = SaldoSwitchUtil.findTransactionGroup(trType, () -> valueType.resolveHolder(account));
        lookupKey.setTransactionGroupId(trGroup.getObjectID());
        // Only an array that is already loaded is patched in place. If none is loaded yet, nothing
        // is lost: a later load sums the pending updates anyway.
        LongArray arr = arrayCache.get(lookupKey);
        if (arr != null) {
            arr.addEntry(amount, index);
        }
    }

    /**
     * Returns an AVU with the provided parameters.
     *
     * @param account     account
     * @param poc         poc
     * @param values      valuation level
     * @param transCurrency the transaction currency
     *
     * @return AVU
     */
    private AccountValueUpdate getOrCreateUpdate(Account account, FinancialValueHolder poc, ValuationLevel values, TransactionCurrency transCurrency) {
        // With an account saldo switch each account gets its own merge key. Otherwise all accounts
        // merge under the stored parent position, while each update still carries the account it
        // was created for.
        MergeUpdateKey key = new MergeUpdateKey(values, poc, this.saldoSwitchType == SaldoSwitchType.ACCOUNT_SALDO_SWITCH ? account : this.valueHolder);
        Map<TransactionCurrency, AccountValueUpdate> delta = updateCache.computeIfAbsent(key, x -> new UnifiedMap<>());
        // There is at most one update per merge key and transaction currency; later entries are
        // added to it.
        return delta.computeIfAbsent(transCurrency, x -> new AccountValueUpdate(account, poc, this.timeLevel, values, transCurrency));
    }

    /**
     * Transfers all values from an AVU for a single account into an AVU for another account.
     *
     * @param oldValuationLevel the original valuation level of the update
     * @param oldUpdate         the AC to transfer from
     * @param poc               poc
     * @param lop               lelps of period
     * @param account           account
     */
    private void transferEntries(ValuationLevel oldValuationLevel, AccountValueUpdate oldUpdate, FinancialValueHolder poc, Map<ValuationLevel, Map<DisplayCurrency, Set<LegalEntityPartnerItem>>> lop,
                                 Account account, Consumer<LegalEntityPartnerItem> modifiedLelpsConsumer) {
        // The target update is keyed by the old update's value holder and transaction currency,
        // but under the given level, which may be a valuation level group.
        AccountValueUpdate newUpdate = getOrCreateUpdate(oldUpdate.getValueHolder(), poc, oldValuationLevel, oldUpdate.getTransactionCurrency());
        // This key is only used to evict stale sums; its display currency, partner and value type
        // are overwritten for each transferred entry.
        LedgerCacheKey extSumKey = new LedgerCacheKey();
        extSumKey.setFinancialValueHolderId(poc.getObjectID());
        extSumKey.setValuationLevelId(oldValuationLevel.getObjectID());

        oldUpdate.iterateValueInformationEntries((amounts, transactionType, displayCurrency, partnerItem, data, valueSource) -> {
            // With a null account every entry is transferred. Otherwise only PERIOD_END,
            // CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO and QUOTED_PERIOD_END entries whose
            // data oid equals the account's object id are transferred; && binds tighter than ||.
            final boolean isValueForAccount = account == null || (
                    valueSource == ValueSource.PERIOD_END
                            || valueSource == ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO
                            || valueSource == ValueSource.QUOTED_PERIOD_END)
                    && data.getOid() == account.getObjectID();
            if (isValueForAccount) {
                newUpdate.addEntry(amounts, transactionType, displayCurrency, partnerItem, data, valueSource);
                // The touched level, display currency and partner are recorded in lop and reported
                // to the consumer. Both casts expect the entry's partner to be a
                // LegalEntityPartnerItem.
                lop.computeIfAbsent(oldValuationLevel, x -> new UnifiedMap<>()).computeIfAbsent(displayCurrency, x -> new UnifiedSet<>()).add((LegalEntityPartnerItem) partnerItem);
                modifiedLelpsConsumer.accept((LegalEntityPartnerItem) partnerItem);
                extSumKey.setDisplayCurrencyId(displayCurrency.getObjectID());
                // remove previously calculated sums for this key
                extSumKey.setPartnerId(partnerItem.getObjectID());
                // The value type is derived from the transaction type, so the evicted key matches
                // the one used when the sum was loaded.
                extSumKey.setValueType(transactionType.isCurrencyDifference() ? SaldoSwitchValueType.CURRENCY_DIFFERENCE : SaldoSwitchValueType.DEFAULT);
                // Any sum cached for this key is now outdated, since the entry moved. Removing it
                // forces the next getValueArray to reload from the current pending state.
                extSumKey.setTransactionGroupId(SaldoSwitchUtil.findTransactionGroup(transactionType, () -> oldUpdate.getValueHolder()).getObjectID());
                arrayCache.remove(extSumKey);
                extSumKey.setTransactionGroupId(0L);
                arrayCache.remove(extSumKey);
            }
        });
    }

    /**
     * Loads the a value array, calculates the sum of all values contained in it.
     * Values contained in the cache are also recognized and added to the sum.
     *
     * @param level        valuation level
     * @param displayCurr  display currency
     * @param partnerItem  lelp
     * @param poc          pos object or consolidation item
     * @param transType    transaction type
     * @return the loaded array
     */
    LongArray getValueArray(@NotNull ValuationLevel level, @NotNull DisplayCurrency displayCurr, @NotNull LegalEntityPartnerItem partnerItem,
                            @NotNull FinancialValueHolder poc, @Nullable TransactionGroup transType, @NotNull SaldoSwitchValueType valueType) {
        final ValueHolder entryVH = valueType.resolveHolder(valueHolder);
        // If the holder's transaction category has exactly one group, that group replaces the
        // given one, even a null one. Callers with or without a group then share one cached array.
        if (((TransactionCategoryCapable) entryVH).getTransactionCategory().getTransactionGroups().size() == 1) {
            transType = ((TransactionCategoryCapable) entryVH).getTransactionCategory().getDefaultTransactionGroup();
        }
        // A null transaction group is keyed as id 0.
        final LedgerCacheKey key = new LedgerCacheKey(level.getObjectID(), displayCurr.getObjectID(), partnerItem.getObjectID(), poc.getObjectID(), transType == null ? 0L : transType.getObjectID(), valueType);
        LongArray result = arrayCache.get(key);
        if (result == null) {
            result = loadValueArray(level, displayCurr, partnerItem, poc, transType, valueType);
            // A loaded array stays cached for the lifetime of this ValueCache and is then only
            // changed by recordEntry or removed by transferEntries.
            arrayCache.put(key, result);
        }
        return result;
    }

    /**
     * Loads and sums all values as described in #getValueArray.
     *
     * @return the loaded LongArray
     */
    private LongArray loadValueArray(@NotNull ValuationLevel level, @NotNull DisplayCurrency displayCurr, @NotNull LegalEntityPartnerItem partnerItem,
                                     @NotNull FinancialValueHolder poc, @Nullable TransactionGroup transType, @NotNull SaldoSwitchValueType valueType) {
        // Pending values are summed first; stored values are then added into the same array.
        LongArray sum = sumMatchingEntries(level, displayCurr, partnerItem, poc, transType, valueType);

        if (!modelNotInitialized) {
            final MutableValueKey key = new MutableValueKey()
                    .setFinancialValueHolder(poc)
                    .setTimeLevel(this.timeLevel)
                    .setValuationLevel(level)
                    .setTransactionCurrency(SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder())
                    .setDisplayCurrency(displayCurr)
                    .setLegalEntityPartner(partnerItem).setValuationLevelValueAccess(saldoSwitchType == SaldoSwitchType.CONSOLIDATION_SALDO_SWITCH ? ValuationLevelValueAccess.DEFAULT : ValuationLevelValueAccess.EXCLUDE_CONSOLIDATION_DELTAS);

            valueType.configureKey(key, valueHolder, poc, transType, saldoSwitchType);
            // When the context predicate rejects the key, the sum contains only pending values.
            if (includesDatabaseValuesPredicate.test(key)) {
                TechnicalValueArray loadedValues = LNValueStorage.current().getValue(this.revision, key);
                if (!loadedValues.isEmpty()) {
                    // i is the absolute period index, running from offset to offset plus length;
                    // zero values are skipped.
                    for (int i = loadedValues.getOffset(); i < loadedValues.getOffset() + loadedValues.getArrayLength(); i++) {
                        long value = loadedValues.getValue(i);
                        if (value != 0) {
                            sum.addEntry(value, i);
                        }
                    }
                }
            }
        }

        return sum;
    }

    /**
     * Sums up all values whose dimension are equal to or a subset of the provided parameters.
     *
     * @param level       valuation level
     * @param displayCurr display currency
     * @param partnerItem lelp
     * @param poc         pos object
     * @param transType   trans type
     * @return sum of all entries
     */
    private LongArray sumMatchingEntries(@NotNull ValuationLevel level, @NotNull DisplayCurrency displayCurr, @NotNull LegalEntityPartnerItem partnerItem,
                                         @NotNull FinancialValueHolder poc, @Nullable TransactionGroup transType, @NotNull SaldoSwitchValueType valueType) {
        LongArray sum = new LongArray();
        final ValueHolder entryVH = valueType.resolveHolder(valueHolder);
        // The key must be built the same way as in getOrCreateUpdate, or pending updates are not
        // found and only stored values are summed.
        Map<TransactionCurrency, AccountValueUpdate> updateMap = updateCache.get(new MergeUpdateKey(level, poc, entryVH));
        final boolean noTransTypeProvided = transType == null;
        if (updateMap != null) {
            for (AccountValueUpdate update : updateMap.values()) {
                update.iterateValueInformationEntries((amounts, tt, displayCurrency, counterpart, data, valueSource) -> {
                    // Entries must match display currency, partner and an accepted value source. A
                    // null transaction group accepts every transaction type.
                    if (displayCurr.equals(displayCurrency) && partnerItem.equals(counterpart) && valueType.acceptsValueSource(valueSource)
                            && (noTransTypeProvided || transType.containsTransactionType(tt))) {
                        sum.sum(amounts);
                    }
                });
            }
        }
        return sum;
    }

}

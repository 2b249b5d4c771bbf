/*
 * Groups persistent values into one update per combination of value holder, time level, financial
 * value holder, valuation level and transaction currency, and collects their amounts as LongArrays
 * in nested maps. A generateUpdates overload walks the values and uses findOrCreateUpdate to pick
 * the update for each one. Each value then writes itself back through fillAccountValueUpdate,
 * which reaches addEntry and getOrCreateValues. Callers can prune arrays with no values through
 * clearEmptyValues, read the results through the iterate methods or entries(), and hand the update
 * to ConsolidationValueHandler through store. Only object ids are kept, and the getters resolve
 * them again on every call.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.accountvalue.changeactions.ValueHandleStrategy;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

import ln.imdb.persistent.LongArray;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Can be used for updating an entry in the database.
 */
public class InnerAccountValueUpdate {

    /**
     * These five ids are the identity of the update and match the fields of UpdateKey. Each getter
     * casts what IdentifiableManager.current() returns for its id, so a current manager that knows
     * these ids must be available when the getters are called.
     */
    private final long valueHolderId;
    private final long financialValueHolderId;
    private final long timeLevelId;
    private final long valuationLevelId;
    private final long currencyId;

    /**
     * Once set it is never reset. From then on isEmpty returns false and clearEmptyValues returns
     * at once.
     */
    private boolean dontClearIfEmpty;
    /**
     * The outer key is display currency, transaction type and partner; the inner key is value
     * source plus additional data; each LongArray accumulates amounts per time-level index. Both
     * levels are ConcurrentHashMaps, and getOrCreateValues creates the inner one.
     */
    private final Map<ValueUpdateKey, Map<EnhancedValueKey, LongArray>> entries = new ConcurrentHashMap<>();

    /**
     * Each value's sign or scale comes from sourceConverter rather than from a strategy set.
     * Values whose five ids match share one update. The result is the values view of a local
     * HashMap, so its order is not defined.
     */
    public static Collection<InnerAccountValueUpdate> generateUpdates(Map<ValueSource, AdditionalValueSourceDataMap> additionalValueSourceDataMap,
                                                                      Iterator<PersistentValue> values,
                                                                      ToIntFunction<PersistentValue> sourceConverter) {
        final Map<UpdateKey, InnerAccountValueUpdate> updatesPerKey = new HashMap<>();

        while (values.hasNext()) {
            final PersistentValue value = values.next();

            final InnerAccountValueUpdate update = findOrCreateUpdate(updatesPerKey, value);
            // The value fills the update itself, passing its additional data and the converted
            // factor.
            value.fillAccountValueUpdate(additionalValueSourceDataMap, update, sourceConverter.applyAsInt(value));
        }

        return updatesPerKey.values();
    }

    /**
     * Finds the update for the value's five ids and creates it on a miss. Two values with equal
     * ids therefore accumulate into the same object.
     */
    @NotNull
    private static InnerAccountValueUpdate findOrCreateUpdate(
            Map<UpdateKey, InnerAccountValueUpdate> updatesPerKey, PersistentValue value) {
        final UpdateKey key = new UpdateKey(value.getValueHolder(), value.getTimeLevel(),
                value.getFinancialValueHolder(), value.getValuationLevel(), value.getTransactionCurrency());
        InnerAccountValueUpdate update = updatesPerKey.get(key);

        if (update == null) {
            update = new InnerAccountValueUpdate(value.getValueHolder(), value.getFinancialValueHolder(),
                    value.getTimeLevel(), value.getValuationLevel(), value.getTransactionCurrency());
            updatesPerKey.put(key, update);
        }
        return update;
    }

    /**
     * The strategies decide three things: which values are filled (shouldHandleValue), the sign
     * they get, and whether every iterated value is cleared afterwards. For example, with
     * REMOVE_VALUES_FROM_PARENT an amount of 100 is filled as -100.
     */
    public static Collection<InnerAccountValueUpdate> generateUpdates(
            Map<ValueSource, AdditionalValueSourceDataMap> additionalValueSourceDataMap,
            Iterator<? extends PersistentValue> valuesIt, Set<ValueHandleStrategy> strategies) {
        final Map<UpdateKey, InnerAccountValueUpdate> updatesPerKey = new HashMap<>();
        final boolean doClear = strategies.contains(ValueHandleStrategy.CLEAR_VALUES);
        final Set<PersistentValue> valuesToCLear;
        // Collections.emptySet rejects add, which is why the add below is guarded by doClear as
        // well.
        if (doClear) {
            valuesToCLear = new HashSet<>();
        } else {
            valuesToCLear = Collections.emptySet();
        }

        while (valuesIt.hasNext()) {
            final PersistentValue value = valuesIt.next();
            if (shouldHandleValue(value, strategies)) {
                final InnerAccountValueUpdate update = findOrCreateUpdate(updatesPerKey,value);
                final int sourceFactor;
                if (strategies.contains(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT)) {
                    //subtract values from source values
                    sourceFactor = -1;
                } else {
                    //add values to source values
                    sourceFactor = 1;
                }
                value.fillAccountValueUpdate(additionalValueSourceDataMap, update, sourceFactor);
            }
            // Values that shouldHandleValue filtered out are still collected, so CLEAR_VALUES
            // clears every value the iterator returned.
            if (doClear) {
                valuesToCLear.add(value);
            }
        }

        //clear the values from parent if they should not be used after this
        for (PersistentValue v : valuesToCLear) {
            // Clearing runs only after the iterator is used up, so each handled value has been
            // filled into its update before any value is cleared.
            v.clear();
        }
        return updatesPerKey.values();
    }

    /**
     * With neither filter strategy set, every value passes. With a filter, a non-delta valuation
     * level passes only when conso-only is off. A CONSOLIDATION_DELTA passes only under
     * conso-only, and a DEFAULT_DELTA only under financial-only. Any other delta type throws
     * IllegalStateException. Example: financial-only with a consolidation delta gives isConsoValue
     * true and includeOnlyConsoValues false, so the value is skipped.
     */
    private static boolean shouldHandleValue(PersistentValue value, Set<ValueHandleStrategy> strategies) {
        final boolean includeOnlyConsoValues = strategies.contains(ValueHandleStrategy.HANDLE_CONSO_VALUES_ONLY);
        if (includeOnlyConsoValues ||
                strategies.contains(ValueHandleStrategy.HANDLE_FINANCIAL_VALUES_ONLY)) {
            // This check that the two filters are not combined runs only when assertions are
            // enabled.
            assert !includeOnlyConsoValues || !strategies.contains(ValueHandleStrategy.HANDLE_FINANCIAL_VALUES_ONLY) :
                    "do not use both at the same time!";
            //we are only interested in either the values under the consolidation level deltas or other values
            final ValuationLevel valuationLevel = value.getValuationLevel();
            if (valuationLevel instanceof ValuationLevelDelta) {
                boolean isConsoValue;
                //noinspection EnumSwitchStatementWhichMissesCases
                switch (((ValuationLevelDelta) valuationLevel).getValuationLevelDeltaType()) {
                    case CONSOLIDATION_DELTA:
                        isConsoValue = true;
                        break;
                    case DEFAULT_DELTA:
                        return strategies.contains(ValueHandleStrategy.HANDLE_FINANCIAL_VALUES_ONLY);
                    default:
                        throw new IllegalStateException("snh: unexpected valuationLevelType: "
                                + ((ValuationLevelDelta) valuationLevel).getValuationLevelDeltaType());
                }
                return isConsoValue == includeOnlyConsoValues;
            } else {
                return !includeOnlyConsoValues;
            }
        } else {
            //we do not care
            return true;
        }
    }

    /**
     * Only the ids of the arguments are taken, so a null argument fails on getObjectID with a
     * NullPointerException. The entries start empty.
     */
    protected InnerAccountValueUpdate(ValueHolder valueHolder,
                                      FinancialValueHolder financialValueHolder,
                                      TimeLevel timeLevel,
                                      ValuationLevel valuationLevel,
                                      TransactionCurrency transactionCurrency) {
        valueHolderId = valueHolder.getObjectID();
        financialValueHolderId = financialValueHolder.getObjectID();
        timeLevelId = timeLevel.getObjectID();
        valuationLevelId = valuationLevel.getObjectID();
        currencyId = transactionCurrency.getObjectID();
    }

    /**
     * Resolves the stored id through the current IdentifiableManager on every call and casts the
     * result; nothing is cached.
     */
    public ValueHolder getValueHolder() {
        return (ValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueHolderId);
    }

    public FinancialValueHolder getFinancialValueHolder() {
        return (FinancialValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(financialValueHolderId);
    }

    public TimeLevel getTimeLevel() {
        return (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelId);
    }

    public TransactionCurrency getTransactionCurrency() {
        return (TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(currencyId);
    }

    public ValuationLevel getValuationLevel() {
        return (ValuationLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(valuationLevelId);
    }

    /**
     * Arrays that hold no values still count here until clearEmptyValues removes them. A flagged
     * update always reports non-empty.
     */
    public boolean isEmpty() {
        return entries.isEmpty() && !dontClearIfEmpty;
    }

    /**
     * Iterate through the entries and remove all having no entries. Does nothing if
     * {@link #setDontClearIfEmpty()} was called.
     */
    public void clearEmptyValues() {
        if (dontClearIfEmpty) {
            return;
        }
        // The ConcurrentHashMap iterators support remove. Arrays with no values are dropped first,
        // and then the outer key goes if its inner map ended up empty. Example: a key whose only
        // array holds no values loses both levels.
        final Iterator<Map.Entry<ValueUpdateKey, Map<EnhancedValueKey, LongArray>>> entryIterator = entries.entrySet().iterator();
        while (entryIterator.hasNext()) {
            final Map.Entry<ValueUpdateKey, Map<EnhancedValueKey, LongArray>> value = entryIterator.next();
            final Map<EnhancedValueKey, LongArray> values = value.getValue();
            final Iterator<Map.Entry<EnhancedValueKey, LongArray>> additionalEntryIterator = values.entrySet().iterator();
            while (additionalEntryIterator.hasNext()) {
                final LongArray longArray = additionalEntryIterator.next().getValue();
                if (!longArray.containsValues()) {
                    additionalEntryIterator.remove();
                }
            }
            if (values.isEmpty()) {
                entryIterator.remove();
            }
        }
    }

    /**
     * Set this AccountValueUpdate to not clear itself when it is empty at time of saving.
     * The purpose is to ensure that all updates that were added are actually transmitted, even if they may not
     * change anything in the database.
     */
    public void setDontClearIfEmpty() {
        dontClearIfEmpty = true;
    }

    /**
     * Passes a null value source. The full overload then replaces a null transaction type or
     * partner with the defaults.
     */
    public void addEntry(int timeLevelNo, @Nullable DisplayCurrency currency, TransactionType transactionType, LegalEntityPartner legalEntityPartner, long value) {
        addEntry(timeLevelNo, currency, transactionType, legalEntityPartner, value, null);
    }

    public void addEntry(int timeLevelNo, @Nullable DisplayCurrency currency,
                         TransactionType transactionType, @Nullable LegalEntityPartner legalEntityPartner, long value,
                         @Nullable ValueSource valueSource) {
        addEntry(timeLevelNo, currency, transactionType, legalEntityPartner, value, valueSource, null);
    }

    public void addEntry(int timeLevelNo, @Nullable DisplayCurrency currency,
                         TransactionType transactionType, LegalEntityPartner legalEntityPartner, long value,
                         ValueSource valueSource, @Nullable AdditionalValueSourceDataMap additionalValueSourceDataMap) {
        // Only this overload swaps in the SummaRoot defaults; the currency may stay null and
        // becomes part of the key as it is.
        if (transactionType == null) {
            transactionType = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
        }
        if (legalEntityPartner == null) {
            legalEntityPartner = SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();
        }
        // Adds the single amount at timeLevelNo into the array for this key combination, creating
        // the array if it is missing.
        getOrCreateValues(currency, transactionType, legalEntityPartner, valueSource, additionalValueSourceDataMap)
                .addEntry(value, timeLevelNo);
    }

    /**
     * Sums a whole array into the matching one. No defaults are applied here, so null keys are
     * stored as given.
     */
    public void addEntry(LongArray values, TransactionType transactionType, DisplayCurrency displayCurrency,
                         LegalEntityPartner legalEntityPartnerItem, @Nullable AdditionalValueSourceDataMap additionalValueSourceDataMap,
                         @Nullable ValueSource valueSource) {
        getOrCreateValues(displayCurrency, transactionType, legalEntityPartnerItem, valueSource, additionalValueSourceDataMap)
                .sum(values);
    }

    /**
     * Visits arrays in the maps' iteration order and stops at the first present result. It returns
     * empty when every call returns empty or when there are no entries.
     */
    public <T> Optional<T> iterateValueInformationEntriesWithOptionalResult(
            ValueInformationEntryFunction<T> function) {
        for (Map.Entry<ValueUpdateKey, Map<EnhancedValueKey, LongArray>> x : entries.entrySet()) {
            final ValueUpdateKey valueUpdateKey = x.getKey();
            for (Map.Entry<EnhancedValueKey, LongArray> value : x.getValue().entrySet()) {
                final EnhancedValueKey key = value.getKey();
                final Optional<T> result = function.execute(value.getValue(), valueUpdateKey.getTransactionType(),
                        valueUpdateKey.getDisplayCurrency(), valueUpdateKey.getLegalEntityPartner(),
                        key.getAdditionalValueSourceDataMap(), key.getValueSource());
                if (result.isPresent()) {
                    return result;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The assertion requires every stored partner to be a LegalEntityPartnerItem, although
     * addEntry accepts any LegalEntityPartner.
     */
    public void iterateValueInformationEntries(ValueInformationEntryConsumer consumer) {
        for (Map.Entry<ValueUpdateKey, Map<EnhancedValueKey, LongArray>> x : entries.entrySet()) {
            final ValueUpdateKey valueUpdateKey = x.getKey();
            assert valueUpdateKey.getLegalEntityPartner() instanceof LegalEntityPartnerItem :
                    "Must be a legal entity partner item!";
            for (Map.Entry<EnhancedValueKey, LongArray> value : x.getValue().entrySet()) {
                final EnhancedValueKey key = value.getKey();
                consumer.execute(value.getValue(), valueUpdateKey.getTransactionType(),
                        valueUpdateKey.getDisplayCurrency(), valueUpdateKey.getLegalEntityPartner(),
                        key.getAdditionalValueSourceDataMap(), key.getValueSource());
            }
        }
    }

    /**
     * Counts inner entries across all outer keys. Example: outer keys with 3 and 2 inner entries
     * give 5.
     */
    public int getNumberOfUpdates() {
        return (int) entries.values().stream().mapToLong(v -> v.values().size()).sum();
    }

    /**
     * Takes the smallest value start index over all arrays and skips negative ones. Example:
     * indices 4, -1 and 2 give 2; with no arrays or only negative indices the result is empty.
     */
    public OptionalInt getFirstChangedTimeLevelMonth() {
        return entries.values().stream().flatMap(
                (map) -> map.values().stream())
                .mapToInt(LongArray::getValueStartIndex).filter((i) -> i >= 0).min();
    }

    /**
     * Groups values by the same five ids the update stores; equality and hashing use only these
     * ids.
     */
    private static class UpdateKey {
        private final long valueHolderId;
        private final long timeLevelId;
        private final long financialValueHolderId;
        private final long valuationLevelId;
        private final long currencyId;

        UpdateKey(ValueHolder valueHolder, TimeLevel timeLevel,
                  FinancialValueHolder financialValueHolder, ValuationLevel valuationLevel,
                  TransactionCurrency transactionCurrency) {
            valueHolderId = valueHolder.getObjectID();
            timeLevelId = timeLevel.getObjectID();
            financialValueHolderId = financialValueHolder.getObjectID();
            valuationLevelId = valuationLevel.getObjectID();
            currencyId = transactionCurrency.getObjectID();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UpdateKey)) return false;

            UpdateKey updateKey = (UpdateKey) o;

            return financialValueHolderId == updateKey.financialValueHolderId
                    && timeLevelId == updateKey.timeLevelId
                    && valuationLevelId == updateKey.valuationLevelId
                    && valueHolderId == updateKey.valueHolderId
                    && currencyId == updateKey.currencyId;
        }

        @Override
        public int hashCode() {
            // Each long is folded into an int by XOR-ing its high and low halves, then combined
            // with the multiplier 29.
            int result = (int) (valueHolderId ^ (valueHolderId >>> 32));
            result = 29 * result + (int) (timeLevelId ^ (timeLevelId >>> 32));
            result = 29 * result + (int) (financialValueHolderId ^ (financialValueHolderId >>> 32));
            result = 29 * result + (int) (valuationLevelId ^ (valuationLevelId >>> 32));
            result = 29 * result + (int) (currencyId ^ (currencyId >>> 32));
            return result;
        }
    }

    /**
     * Stores with UPDATE_IMMEDIATELY; storeWithMode lets package callers choose another mode.
     */
    public void store(ValueStoreContext storeContext) {
        storeWithMode(storeContext, PersistentValueUpdater2.UPDATE_IMMEDIATELY);
    }

    void storeWithMode(ValueStoreContext storeContext, PersistentValueUpdater2 mode) {
        ConsolidationValueHandler.getHandler(storeContext.getConsolidatable())
                .storeAccountValueUpdate(storeContext, this, mode);
    }

    /**
     * Returns the live entry set without a copy, so changes made through it reach this update.
     */
    Iterable<Map.Entry<ValueUpdateKey, Map<EnhancedValueKey, LongArray>>> entries() {
        return entries.entrySet();
    }

    /**
     * Builds new key objects on each call, so whether a call reuses an existing array depends on
     * the equality of ValueUpdateKey and EnhancedValueKey.
     */
    private LongArray getOrCreateValues(DisplayCurrency currency, TransactionType transactionType,
                                        LegalEntityPartner legalEntityPartnerItem, ValueSource valueSource,
                                        AdditionalValueSourceDataMap additionalValueSourceDataMap) {
        return entries.computeIfAbsent(
                new ValueUpdateKey(currency, transactionType, legalEntityPartnerItem),
                unused -> new ConcurrentHashMap<>()
        ).computeIfAbsent(new EnhancedValueKey(valueSource, additionalValueSourceDataMap), unusedKey -> new LongArray());
    }

    /**
     * The callback for iterateValueInformationEntriesWithOptionalResult; a present result ends the
     * iteration.
     */
    @FunctionalInterface
    public interface ValueInformationEntryFunction<T> {
        Optional<T> execute(LongArray values, TransactionType transactionType, DisplayCurrency currency,
                            LegalEntityPartner partner, AdditionalValueSourceDataMap additionalValueSourceDataMap,
                            ValueSource valueSource);
    }

    /**
     * The callback for iterateValueInformationEntries; it is called once for each stored array.
     */
    @FunctionalInterface
    public interface ValueInformationEntryConsumer {
        void execute(LongArray values, TransactionType transactionType, DisplayCurrency currency,
                            LegalEntityPartner partner, AdditionalValueSourceDataMap additionalValueSourceDataMap,
                            ValueSource valueSource);
    }
}

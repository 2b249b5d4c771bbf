/*
 * Stores account values in a map from ValueHolder to a multi-key index, where keys run from
 * financial holder through time level, valuation level, display currency, partner, transaction
 * currency and transaction type. Lookups walk a prefix of those keys, and a miss returns the
 * shared emptyPersistentValue sentinel instead of null. getOrCreateValue builds the holder's index
 * and the value on demand and reports each stored value to bookedDimensionsUsage; removeValue and
 * removeEmptyValue report the deletion, and removeEmptyIndex then drops a holder index that has no
 * elements. getTechnicalValueArray folds the values for a key into one array, either adding a
 * source group or subtracting an excluded one. queryValues and filterValues narrow iterators for a
 * MutableValueKey, and the _ln_ methods expose the four fields by index 0 to 3.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_util.IteratorUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.indices.MultiKeyIndex;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public class DefaultValuesDatabase extends AbstractValueDatabase<PersistentValue> implements DefaultObjectGraphMember {

    /**
     * Told about each value stored in storeValue and each value deleted in removeValue or
     * removeEmptyValue, always with the same six dimensions.
     */
    private BookedDimensionsUsage bookedDimensionsUsage;
    /**
     * One index per ValueHolder; removeEmptyIndex deletes an entry once its index has no elements.
     */
    private PersistentMap<ValueHolder, MultiKeyIndex<PersistentValue>> persistentValueMap;
    /**
     * The single DefaultValuesDatabase$1 instance handed out by getEmptyEnhancedValue.
     */
    private SimpleEnhancedPersistentValue emptyEnhancedValue;
    /**
     * Sentinel that findValue and findValueInIndex return on a miss; getOrCreateValueInIndex tests
     * for it by identity, so it must stay this one instance.
     */
    private PersistentValue emptyPersistentValue;

    /**
     * Starts with no indexes and creates both empty sentinels; the $1 value is given this
     * database.
     */
    DefaultValuesDatabase() {
        bookedDimensionsUsage = new BookedDimensionsManager();
        persistentValueMap = new PersistentHashMap<>();

        emptyEnhancedValue = new DefaultValuesDatabase$1(this);

        emptyPersistentValue = new EmptyPersistentValue();
    }


    @Override
    public TechnicalValueArray getTechnicalValueArray(MutableValueKey valueKey) {
        final Iterator<PersistentValue> values = iterateValues(valueKey);

        TechnicalValueArray current = TechnicalValueArray.getEmptyArray();

        // An empty source group selects subtraction: the group to exclude is passed on and each
        // simple value is subtracted from the running array; otherwise the key's group is passed
        // and values are added.
        final boolean isSub = valueKey.getValueSourceGroup().isEmpty();

        final ValueSourceGroup valueSourceGroup;
        final BiFunction<TechnicalValueArray, SimpleEnhancedPersistentValue, TechnicalValueArray> aggregationLambda;

        if (isSub) {
            valueSourceGroup = valueKey.getValueSourceGroupToExclude();
            aggregationLambda = (arr, value) -> arr.sub(value.getArray(), value.getOffset());
        } else {
            valueSourceGroup = valueKey.getValueSourceGroup();
            aggregationLambda = (arr, value) -> arr.sum(value.getArray(), value.getOffset());
        }

        AdditionalValueSourceDataMap additionalMap = valueKey.getAdditionalValueSourceDataMap();

        Function<EnhancedPersistentValue, Stream<SimpleEnhancedPersistentValue>> streamFunction;
        // Without an additional map every simple value is streamed; with one, only the simple
        // values for that map.
        if (additionalMap == null) {
            streamFunction = EnhancedPersistentValue::streamSimpleValues;
        } else {
            streamFunction = (persistentValue) -> persistentValue.streamSimpleValuesFor(additionalMap);
        }

        // Each value takes the running array and returns the next one, so results chain from value
        // to value; with no values the empty array comes back unchanged.
        while (values.hasNext()) {
            PersistentValue value = values.next();

            TechnicalValueArray newValue = value.aggregateGroupValues(current, valueSourceGroup, isSub, aggregationLambda, streamFunction);

            current = newValue;
        }

        return current;
    }

    BookedDimensionsUsage getBookedDimensionsUsage() {
        return bookedDimensionsUsage;
    }

    EnhancedPersistentValue getEmptyEnhancedValue() {
        return emptyEnhancedValue;
    }

    /**
     * Depends on the LNValueStorage current at the call.
     */
    static DefaultValuesDatabase currentDatabase() {
        LNValueStorage storage = LNValueStorage.current();
        return storage.getValueDatabase();
    }

    /**
     * Placeholder value returned when no stored value exists; it can't be updated.
     */
    public static final class EmptyPersistentValue extends PersistentValueWithEmptyValueProvider
            implements DefaultObjectGraphMember {

        private static int FIELD_INDEX_UNUSED = 0;

        /**
         * All eight key parts are null, so this value matches no real key.
         */
        EmptyPersistentValue() {
            super(null, null, null, null, null, null, null, null);
        }

        @Override
        void applyLongArray(LongArray longArray, boolean isLoadedValue) {
            // Both update paths throw, so the shared sentinel can never take in data.
            throw new UnsupportedOperationException("empty persistent value can't be updated!");
        }

        @Override
        void addAllValueEntries(Map<EnhancedValueKey, LongArray> map, boolean omitEmptyValues, boolean useEnhancedForm) {
            throw new UnsupportedOperationException("empty persistent value can't be updated!");
        }

        public EmptyPersistentValue(LogConstructorElement dummy) {
            super(dummy);
        }

        public EmptyPersistentValue(InstanceConstructorElement dummy) {
            super(dummy);
        }
    }


    @NotNull
    Iterator<PersistentValue> getValuesByTimeLevel(@NotNull TimeLevel timeLevel) {
        // Searches every holder index for the time level.
        return AccountValueUtils.iteratorForTimeLevel(timeLevel, persistentValueMap.values());
    }

    @NotNull
    Iterator<PersistentValue> getValuesByPartner(@NotNull LegalEntityPartner lep) {
        return AccountValueUtils.iteratorForPartner(lep, persistentValueMap.values());
    }

    @Override
    @NotNull
    Iterator<PersistentValue> openIterator(@NotNull ValueHolder valueHolder,
                                           @NotNull FinancialValueHolder fiHolder,
                                           @NotNull TimeLevel timeLevel,
                                           @NotNull ValuationLevel valuationLevel,
                                           @Nullable DisplayCurrency displayCurrency,
                                           @NotNull LegalEntityPartner lep,
                                           @NotNull TransactionCurrency transactionCurrency) {
        // Walks six key parts, down to the transaction currency, and leaves the transaction type
        // open, so several values can match.
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(valueHolder);
        if (index == null) {
            return IteratorUtil.getEmptyIterator();
        }

        // The display currency may be null and is turned into a byte key here.
        byte currencyId = AccountValueUtils.currencyIdOrDefault(displayCurrency);
        return index.getElements(fiHolder, timeLevel.getByteID(), valuationLevel.getByteID(),
                currencyId, lep.getShortID(), transactionCurrency.getByteID());
    }

    Iterator<PersistentValue> getValuesByHolders(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder fiValueHolder) {
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(valueHolder);
        if (index == null) {
            return IteratorUtil.getEmptyIterator();
        }
        // Only the first key part is fixed, so every value of that financial holder is returned.
        return index.getElements(fiValueHolder);
    }


    boolean hasValues(@NotNull ValueHolder valueHolder,
                      @NotNull FinancialValueHolder fiValueHolder,
                      @NotNull TimeLevel timeLevel) {
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(valueHolder);

        // Only the first element of the iterator is checked, and a missing index counts as no
        // values.
        return index != null && index.getElements(fiValueHolder, timeLevel.getByteID()).hasNext();
    }

    Iterator<PersistentValue> getAllValues() {

        // The per-index iterators are added at call time, so an index created afterwards is not
        // part of the result.
        IteratorUtil.MultipleIterator<PersistentValue> multipleIterator =
                new IteratorUtil.MultipleIterator<>();

        for (MultiKeyIndex<PersistentValue> index : persistentValueMap.values()) {
            multipleIterator.addIterator(index.getAllElements());
        }
        return multipleIterator;
    }

    /**
     * Adds up the index sizes in a long, so a large total cannot overflow an int.
     */
    long countValues() {
        long count = 0L;
        Iterator<MultiKeyIndex<PersistentValue>> indexIterator = persistentValueMap.values().iterator();
        while (indexIterator.hasNext()) {
            MultiKeyIndex<PersistentValue> index = indexIterator.next();
            count += index.size();
        }
        return count;
    }

    @NotNull
    Iterator<PersistentValue> getValuesByHolder(@NotNull ValueHolder holder) {
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(holder);
        if (index != null) {
            return index.getAllElements();
        }
        return IteratorUtil.getEmptyIterator();
    }

    void clearValues(@NotNull ValuationLevel valuationLevel) {
        // Only hands the matching values to ValueDatabaseFacade; the holder indexes stay in the
        // map.
        ValueDatabaseFacade.clearAllValues(AccountValueUtils.iteratorForValuationLevel(
                valuationLevel, persistentValueMap.values()));
    }


    @NotNull
    Iterator<PersistentValue> getValuesByFinancialHolder(@NotNull FinancialValueHolder holder) {
        // Runs lazily over all indexes, opening one index's elements at a time.
        return iterateIndexes(index -> index.getElements(holder));
    }

    @Override
    Iterator<PersistentValue> queryValues(@Nullable Iterator<PersistentValue> resultIterator,
                                          MutableValueKey valueKey) {

        // The incoming iterator is not used. A query partner yields values for the
        // display-currency key whose partner is any LegalEntityPartnerItem; any other partner
        // gives null, and filterValues treats null as no prior result.
        LegalEntityPartner partner = valueKey.getLegalEntityPartner();
        boolean isPartnerQuery = partner instanceof LegalEntityPartnerItem
                && ((LegalEntityPartnerItem) partner).isQuery();
        Iterator<PersistentValue> filteredIterator = null;
        if (isPartnerQuery) {
            filteredIterator = new IteratorUtil.FilterIterator<PersistentValue>(
                    getValuesByDisplayCurrency(
                            valueKey.getValueHolder(),
                            valueKey.getFinancialValueHolder(),
                            valueKey.getTimeLevel(),
                            valueKey.getValuationLevel(),
                            valueKey.getDisplayCurrency())) {

                @Override
                public boolean accept(PersistentValue value) {
                    return value.getLegalEntityPartner() instanceof LegalEntityPartnerItem;
                }
            };
        }
        return filteredIterator;
    }
    @Override
    void prepareQuery(MutableValueKey valueKey) {
        // nothing to do in the default database
    }

    @Override
    Iterator<PersistentValue> filterValues(@Nullable Iterator<PersistentValue> resultIterator,
                                           MutableValueKey valueKey) {

        // Four cases. Null input with all currencies fetches by partner. Non-null input with a
        // single currency is filtered by its byte id. Null input with a single currency stays
        // null. Non-null input with all currencies passes through unchanged.
        if (resultIterator == null && valueKey.getTransactionCurrency().isAllTransactionCurrencies()) {
            // all transaction currencies requested: take every value of the partner regardless of its
            // transaction currency
            resultIterator = getValuesByPartnerAndCurrency(
                    valueKey.getValueHolder(),
                    valueKey.getFinancialValueHolder(), valueKey.getTimeLevel(),
                    valueKey.getValuationLevel(), valueKey.getDisplayCurrency(),
                    valueKey.getLegalEntityPartner());
        } else if (resultIterator != null && !valueKey.getTransactionCurrency().isAllTransactionCurrencies()) {
            // keep only values of the requested transaction currency
            final byte currencyByteId = valueKey.getTransactionCurrency().getByteID();
            resultIterator = new IteratorUtil.FilterIterator<PersistentValue>(resultIterator) {

                @Override
                public boolean accept(PersistentValue value) {
                    // Compares byte ids only: a value with currency id 3 passes only when the
                    // key's currency id is also 3.
                    return value.getTransactionCurrencyByteID() == currencyByteId;
                }
            };
        }
        return resultIterator;
    }

    @NotNull
    Iterator<PersistentValue> getValuesByDisplayCurrency(@NotNull ValueHolder valueHolder,
                                                         @NotNull FinancialValueHolder fiValueHolder,
                                                         @NotNull TimeLevel timeLevel,
                                                         @NotNull ValuationLevel valuationLevel,
                                                         @Nullable DisplayCurrency displayCurrency) {
        // Four-part prefix, so every partner, transaction currency and transaction type under that
        // key is returned.
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(valueHolder);
        if (index != null) {
            return index.getElements(fiValueHolder, timeLevel.getByteID(), valuationLevel.getByteID(),
                    AccountValueUtils.currencyIdOrDefault(displayCurrency));
        }
        return IteratorUtil.getEmptyIterator();
    }

    @NotNull
    Iterator<PersistentValue> getValuesByPartnerAndCurrency(@NotNull ValueHolder valueHolder,
                                                            @NotNull FinancialValueHolder fiValueHolder,
                                                            @NotNull TimeLevel timeLevel,
                                                            @NotNull ValuationLevel valuationLevel,
                                                            @Nullable DisplayCurrency displayCurrency,
                                                            @NotNull LegalEntityPartner partner) {
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(valueHolder);
        if (index != null) {
            // Like getValuesByDisplayCurrency, with the partner's short id added as a fifth key
            // part.
            return index.getElements(fiValueHolder, timeLevel.getByteID(), valuationLevel.getByteID(),
                    AccountValueUtils.currencyIdOrDefault(displayCurrency), partner.getShortID());
        }
        return IteratorUtil.getEmptyIterator();
    }

    Iterator<PersistentValue> getValuesMatching(@NotNull ValueHolder valueHolder,
                                                @NotNull FinancialValueHolder fiValueHolder,
                                                @NotNull TimeLevel timeLevel,
                                                @NotNull ValuationLevel valuationLevel,
                                                @Nullable DisplayCurrency displayCurrency,
                                                @NotNull TransactionCurrency transactionCurrency,
                                                @NotNull Predicate<PersistentValue> predicate) {
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(valueHolder);

        // Read before the null check, so transactionCurrency is used even when no index exists.
        final byte transactionCurrencyByteID = transactionCurrency.getByteID();

        if (index == null) {
            return IteratorUtil.getEmptyIterator();
        }

        Iterator<PersistentValue> indexIter = index.getElements(fiValueHolder, timeLevel.getByteID(),
                valuationLevel.getByteID(), AccountValueUtils.currencyIdOrDefault(displayCurrency));

        IteratorUtil.FilterIterator<PersistentValue> filterIterator = new IteratorUtil.FilterIterator<PersistentValue>(indexIter) {

            @Override
            public boolean accept(PersistentValue value) {
                // The conditions short-circuit, so the caller's predicate runs only for values
                // with a partner item and the requested transaction currency.
                return value.getLegalEntityPartner() instanceof LegalEntityPartnerItem &&
                        value.getTransactionCurrencyByteID() == transactionCurrencyByteID &&
                        predicate.test(value);
            }
        };
        return filterIterator;
    }

    Iterator<PersistentValue> getAllValuesByHolder(@NotNull ValueHolder valueHolder) {
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(valueHolder);
        if (index == null) {
            // A missing holder gives an empty iterator, never null.
            return Collections.emptyIterator();
        }
        return index.getAllElements();
    }

    void removeValue(@NotNull PersistentValue value) {
        // Notifies bookedDimensionsUsage before the value leaves the map, while its dimensions can
        // still be read from it.
        bookedDimensionsUsage.valueDeleted(value.getValueHolder(),
                value.getFinancialValueHolder(),
                value.getTimeLevel(),
                value.getTransactionCurrency(),
                value.getDisplayCurrency(),
                value.getLegalEntityPartner());
        AccountValueUtils.removeValue(persistentValueMap, value);
    }

    void removeEmptyValue(MultiKeyIndex<PersistentValue> index, @NotNull PersistentValue persistentValue) {
        // Only a value whose isEmpty is true is reported and removed from the given index; the
        // index stays in the map even when it becomes empty.
        if (persistentValue.isEmpty()) {
            bookedDimensionsUsage.valueDeleted(persistentValue.getValueHolder(),
                    persistentValue.getFinancialValueHolder(),
                    persistentValue.getTimeLevel(),
                    persistentValue.getTransactionCurrency(),
                    persistentValue.getDisplayCurrency(),
                    persistentValue.getLegalEntityPartner());
            index.remove(persistentValue);
        }
    }


    void removeEmptyIndex(MultiKeyIndex<PersistentValue> index, ValueHolder valueHolder) {
        // Run after removals; the assert checks that the map held this very index under the
        // holder.
        if (!index.getAllElements().hasNext()) {
            MultiKeyIndex<PersistentValue> removedIndex = persistentValueMap.remove(valueHolder);
            assert removedIndex == index;
        }
    }

    /**
     * Uses identity, not equality: another instance with all seven key parts equal still leaves
     * the result true.
     */
    boolean isValueAbsent(@NotNull PersistentValue persistentValue) {

        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(persistentValue.getValueHolder());
        if (index == null) {
            return true;
        }
        Iterator<PersistentValue> valueIterator = index.getElements(persistentValue.getFinancialValueHolder(),
                persistentValue.getTimeLevelID(),
                persistentValue.getValuationLevelID(),
                persistentValue.getDisplayCurrencyID(),
                persistentValue.getLegalEntityPartnerID(),
                persistentValue.getTransactionCurrencyByteID(),
                persistentValue.getTransactionTypeID());
        while (valueIterator.hasNext()) {
            PersistentValue value = valueIterator.next();
            if (value == persistentValue) {
                return false;
            }
        }
        return true;
    }

    MultiKeyIndex<PersistentValue> getOrCreateIndex(ValueHolder valueHolder) {
        // Creates and stores a PersistentValueIndex the first time a holder is seen.
        return persistentValueMap.computeIfAbsent(
                valueHolder,
                holder -> new PersistentValueIndex());
    }

    @NotNull
    PersistentValue getOrCreateValueInIndex(MultiKeyIndex<PersistentValue> index,
                                            ValueHolder valueHolder,
                                            FinancialValueHolder fiValueHolder,
                                            TimeLevel timeLevel,
                                            ValuationLevel valuationLevel,
                                            @Nullable DisplayCurrency displayCurrency,
                                            LegalEntityPartner partner,
                                            TransactionCurrency iso,
                                            TransactionType transactionType) {

        PersistentValue value = findValueInIndex(index,
                fiValueHolder, timeLevel, valuationLevel,
                displayCurrency,
                partner,
                iso,
                transactionType);

        // Identity comparison: only the sentinel triggers creation, so a stored value that is
        // empty is still returned as it is.
        if (value == emptyPersistentValue) {
            value = storeValue(index, valueHolder, fiValueHolder, timeLevel, valuationLevel, displayCurrency, partner,
                    iso, transactionType);
        }
        return value;
    }

    PersistentValue findValue(ValueHolder valueHolder,
                              FinancialValueHolder fiValueHolder,
                              TimeLevel timeLevel,
                              ValuationLevel valuationLevel,
                              DisplayCurrency displayCurrency,
                              LegalEntityPartner partner,
                              TransactionCurrency iso,
                              TransactionType transactionType) {
        MultiKeyIndex<PersistentValue> index = persistentValueMap.get(valueHolder);
        if (index != null) {
            return findValueInIndex(index, fiValueHolder, timeLevel, valuationLevel,
                    displayCurrency, partner, iso, transactionType);
        }
        // Unlike getOrCreateValue, a missing holder neither creates an index nor changes the map.
        return emptyPersistentValue;
    }

    private PersistentValue findValueInIndex(MultiKeyIndex<PersistentValue> index,
                                             FinancialValueHolder fiValueHolder,
                                             TimeLevel timeLevel,
                                             ValuationLevel valuationLevel,
                                             @Nullable DisplayCurrency displayCurrency,
                                             LegalEntityPartner partner, TransactionCurrency iso,
                                             TransactionType transactionType) {

        // Uses all seven key parts, so a stored value can match at most in its exact combination.
        Iterator<PersistentValue> itr = index.getElements(
                fiValueHolder,
                timeLevel.getByteID(),
                valuationLevel.getByteID(),
                AccountValueUtils.currencyIdOrDefault(displayCurrency),
                partner.getShortID(),
                iso.getByteID(),
                transactionType.getShortID());

        // The first element found is returned; a null or empty iterator gives the sentinel.
        if (itr != null && itr.hasNext()) {
            return itr.next();
        }
        return emptyPersistentValue;
    }

    @NotNull
    PersistentValue getOrCreateValue(ValueHolder valueHolder,
                                     FinancialValueHolder fiValueHolder,
                                     TimeLevel timeLevel,
                                     ValuationLevel valuationLevel,
                                     @Nullable DisplayCurrency displayCurrency,
                                     LegalEntityPartner partner,
                                     TransactionCurrency iso, TransactionType transactionType) {
        // The index is created before the value is looked up, so it stays in the map even if
        // nothing new is stored.
        MultiKeyIndex<PersistentValue> index = getOrCreateIndex(valueHolder);
        return getOrCreateValueInIndex(index, valueHolder, fiValueHolder,
                timeLevel, valuationLevel, displayCurrency, partner, iso, transactionType);
    }

    @NotNull
    private Iterator<PersistentValue> iterateIndexes(Function<MultiKeyIndex<PersistentValue>, Iterator<PersistentValue>> function) {
        return new Iterator<PersistentValue>() {

            final Iterator<MultiKeyIndex<PersistentValue>> indexIterator;
            Iterator<PersistentValue> innerIndexIterator;

            {
                // Reads persistentValueMap through the change manager in the current transaction,
                // once, when the iterator is built.
                Transaction tx = Transaction.current();
                PersistentMap<ValueHolder, MultiKeyIndex<PersistentValue>> map =
                        (PersistentMap<ValueHolder, MultiKeyIndex<PersistentValue>>)
                                readFieldValue(DEFAULT_FIELD_INDEX_PERSISTENT_VALUE_MAP, tx);
                indexIterator = map.values().iterator();
            }

            @Override
            public boolean hasNext() {
                // A null innerIndexIterator means the next index must be opened; indexes with no
                // matching elements are skipped.
                while (innerIndexIterator == null && indexIterator.hasNext()) {
                    innerIndexIterator = function.apply(indexIterator.next());
                    if (!innerIndexIterator.hasNext()) {
                        innerIndexIterator = null;
                    }
                }
                return innerIndexIterator != null && innerIndexIterator.hasNext();
            }

            @Override
            public PersistentValue next() {
                // Relies on hasNext having been called first, since that is what loads
                // innerIndexIterator.
                PersistentValue result = innerIndexIterator.next();
                if (!innerIndexIterator.hasNext()) {
                    innerIndexIterator = null;
                }
                return result;
            }
        };
    }

    private PersistentValue storeValue(MultiKeyIndex<PersistentValue> index,
                                       ValueHolder valueHolder,
                                       FinancialValueHolder fiValueHolder,
                                       TimeLevel timeLevel,
                                       ValuationLevel valuationLevel,
                                       DisplayCurrency displayCurrency,
                                       LegalEntityPartner partner, TransactionCurrency iso,
                                       TransactionType transactionType) {

        PersistentValue persistentValue = newValue(valueHolder, fiValueHolder, timeLevel, valuationLevel,
                displayCurrency, partner, iso, transactionType);

        // The booking is reported from the new value's own getters before it goes into the index.
        bookedDimensionsUsage.valueStored(persistentValue.getValueHolder(),
                persistentValue.getFinancialValueHolder(),
                persistentValue.getTimeLevel(),
                persistentValue.getTransactionCurrency(),
                persistentValue.getDisplayCurrency(),
                persistentValue.getLegalEntityPartner());

        // Callers get the value that index.getOrAdd returns.
        return index.getOrAdd(persistentValue);
    }

    private PersistentValue newValue(ValueHolder valueHolder,
                                     FinancialValueHolder fiValueHolder,
                                     TimeLevel timeLevel, ValuationLevel valuationLevel,
                                     DisplayCurrency displayCurrency, LegalEntityPartner partner,
                                     TransactionCurrency iso, TransactionType transactionType) {
        // LegalEntityPartnerItem partners get a default value provider; all other partners get an
        // empty one.
        if (partner instanceof LegalEntityPartnerItem) {
            return new PersistentValueWithDefaultValueProvider(valueHolder, fiValueHolder, timeLevel,
                    valuationLevel,
                    displayCurrency,
                    partner,
                    iso, transactionType);
        } else {
            return new PersistentValueWithEmptyValueProvider(valueHolder,
                    fiValueHolder, timeLevel,
                    valuationLevel,
                    displayCurrency,
                    partner,
                    iso, transactionType);
        }
    }

    /**
     * These match the switch cases in the _ln_ methods; iterateIndexes reads index 1.
     */
    private static int DEFAULT_FIELD_INDEX_BOOKED_DIMENSIONS = 0;
    private static int DEFAULT_FIELD_INDEX_PERSISTENT_VALUE_MAP = 1;
    private static int DEFAULT_FIELD_INDEX_EMPTY_ENHANCED_VALUE = 2;
    private static int DEFAULT_FIELD_INDEX_EMPTY_PERSISTENT_VALUE = 3;
    private static int DEFAULT_FIELD_INDEX_UNUSED = 4;


    /**
     * Indexes 0 to 3 map to the four fields in declaration order; any other index throws.
     */
    public Object _ln_getFieldValue(int fieldIndex) {
        switch (fieldIndex) {
            case 0: return bookedDimensionsUsage;
            case 1: return persistentValueMap;
            case 2: return emptyEnhancedValue;
            case 3: return emptyPersistentValue;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public void _ln_setFieldValue(int fieldIndex, Object data) {
        switch (fieldIndex) {
            case 0: bookedDimensionsUsage = (BookedDimensionsUsage) data; return;
            // Raw cast: the map's type arguments are not checked here.
            case 1: persistentValueMap = (PersistentMap) data; return;
            case 2: emptyEnhancedValue = (SimpleEnhancedPersistentValue) data; return;
            case 3: emptyPersistentValue = (PersistentValue) data; return;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public int _ln_getFieldCount() {
        // Must agree with the four switch cases in the _ln_ methods.
        return 4;
    }

    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
            case 0: return "bookedDimensionsUsage";
            case 1: return "persistentValueMap";
            case 2: return "emptyEnhancedValue";
            case 3: return "emptyPersistentValue";
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public boolean _ln_isSwappedField(int fieldIndex) {
        switch (fieldIndex) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            case 3: return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    private Object readFieldValue(int fieldIndex, Transaction transaction) {
        // Offset 0 because this class numbers its own fields from 0, while DefaultValuesDatabase$1
        // starts at 2.
        return this._ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 0, transaction);
    }

    private void writeFieldValue(Object value, int fieldIndex, Transaction transaction) {
        this._ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 0, value, transaction);
    }

    private Object readSwapFieldValue(int fieldIndex, Transaction tx) {
        // Swap slots start after the superclass's field count.
        return tx.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapFieldValue(Object value, int fieldIndex, Transaction tx) {
        tx.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * These constructors leave all four fields null and create no sentinels; they are filled only
     * through _ln_setFieldValue.
     */
    public DefaultValuesDatabase(LogConstructorElement dummy) {
        super(dummy);
    }

    public DefaultValuesDatabase(InstanceConstructorElement dummy) {
        super(dummy);
    }

}

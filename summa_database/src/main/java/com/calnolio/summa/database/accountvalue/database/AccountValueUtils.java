/*
 * Static helpers for the value database: they decide whether a booking type stores values at a
 * valuation level, rebuild stored values for a tree of positions, and copy persistent values into
 * targets. The targets are taken from DefaultValuesDatabase.currentDatabase() and
 * PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase(), and each is passed with its source
 * to a caller-supplied applier. Other helpers sum technical value arrays and build lazy iterators
 * over multi-key indices, filtered by valuation level, time level or partner. They also remove a
 * value and drop its index once that index is empty.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.changeactions.ValueHandleStrategy;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.indices.MultiKeyIndex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AccountValueUtils {

    /**
     * Combined individual-and-consolidation bookings are stored at every level. Otherwise the
     * level kind decides. For example, INDIVIDUAL_FINANCIAL_STATEMENT at a delta whose type is
     * CONSOLIDATION_DELTA returns false, while CONSOLIDATION_BOOKING at the same delta returns
     * true.
     */
    static boolean shouldStoreAtLevel(BookingValuationLevelType type, ValuationLevel level) {
        if (type == BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING)
            return true;
        else if (level instanceof ValuationLevelDelta) {
            ValuationLevelDeltaType deltaType = ((ValuationLevelDelta)level).getValuationLevelDeltaType();
            switch (type) {
                case INDIVIDUAL_FINANCIAL_STATEMENT:
                    return deltaType == ValuationLevelDeltaType.DEFAULT_DELTA;
                case CONSOLIDATION_BOOKING:
                    return deltaType == ValuationLevelDeltaType.CONSOLIDATION_DELTA;
                default:
                    // Reached by any booking type other than the two single types, because the
                    // combined type already returned above.
                    throw new IllegalStateException("snh: unexpected BookingvaluationLevelType: " + type);
            }
        } else if (level instanceof ValuationLevelGroup) {
            // for historisation groups we have to look if default deltas are included
            switch (type) {
                case INDIVIDUAL_FINANCIAL_STATEMENT:
                    return ((ValuationLevelGroup) level).containsDefaultValuationLevelDeltas();
                case CONSOLIDATION_BOOKING:
                    // Consolidation bookings are never stored at a group, whatever deltas the
                    // group contains.
                    return false;
                default:
                    throw new IllegalStateException("snh: unexpected BookingvaluationLevelType: " + type);
            }
        } else {
            // Only deltas and groups are handled; any other ValuationLevel subclass, and also a
            // null level, ends here.
            throw new IllegalStateException("snh: unexpected type of ValuationLevel: " + level);
        }
    }

    /**
     * Depth-first walk. Each non-folder position stores its own values before its children are
     * visited, so a non-folder that has children is handled as well. Children that are not
     * FinancialPosition are skipped together with their whole subtree. The organisation element,
     * books flag and holder are passed down unchanged.
     */
    static void storeValuesRecursively(FinancialPosition organisationElement, FinancialPosition position, boolean books,
                                       @Nullable FinancialValueHolder holder) {
        if (!position.isFolder())
            storeValuesForPosition(organisationElement, position, books, holder);
        for (Position child : position.getChildren()) {
            if(child instanceof FinancialPosition)
                storeValuesRecursively(organisationElement, (FinancialPosition)child, books, holder);
        }
    }

    static boolean isValueCachingEnabled(@NotNull FinancialValueHolder holder, DisplayCurrency currency) {
        // Caching is on if the holder caches all values, or if its currency support stores partial
        // values for this display currency. The holder must not be null.
        return holder.isFullValueCachingActivated() || holder.getCurrencySupport().isPartialValueStoringActivatedFor(currency);
    }

    /**
     * Consumes the iterator to its end. Each source value gets a target with the same keys but the
     * given organisation element, and the applier receives both. For a BookableAccount holder, the
     * applier is also called with saldo switch totals for every saldo-switch parent position,
     * including the account. This happens at the value's own level and at each group that
     * groupsByDelta lists for that level. Both maps belong to the caller, and positionsByAccount
     * is filled by this method.
     */
    static void processPersistentValues(OrganisationElementReference organisationElement,
                                        Iterator<? extends PersistentValue> values,
                                        Map<BookableAccount, Set<FinancialPosition>> positionsByAccount,
                                        Map<ValuationLevelDelta, Set<ValuationLevelGroup>> groupsByDelta,
                                        BiConsumer<PersistentValue, AbstractPersistentValue> applier
    ) {
        while (values.hasNext()) {
            PersistentValue value = values.next();
            ValueHolder valueHolder = value.getValueHolder();
            ValuationLevel valuationLevel = value.getValuationLevel();
            // The target is looked up or created, so repeated calls with the same keys reach the
            // same stored value.
            final AbstractPersistentValue target = DefaultValuesDatabase.currentDatabase().getOrCreateValue(
                    valueHolder,
                    organisationElement,
                    value.getTimeLevel(),
                    valuationLevel,
                    value.getDisplayCurrency(),
                    value.getLegalEntityPartner(),
                    value.getTransactionCurrency(),
                    value.getTransactionType()
            );
            applier.accept(value, target);
            if (valueHolder instanceof BookableAccount) {
                Set<FinancialPosition> positions = positionsByAccount.get(valueHolder);
                // Saldo switch parents are computed only the first time an account is seen. Later
                // values for that account reuse the cached set, even across calls that share the
                // map.
                if (positions == null) {
                    positions = LedgerSaldoSwitchHandler.getInstance().getAllSaldoSwitchParentPositionsIncludingItself((BookableAccount)valueHolder);
                    positionsByAccount.put((BookableAccount)valueHolder, positions);
                }
                // store position saldo switch values for the value's own valuation level
                storeSaldoSwitchValues(organisationElement, applier, value, positions, valuationLevel);
                // make sure that position saldo switch values are stored for every group matching valuation level delta
                Set<ValuationLevelGroup> groups = groupsByDelta.containsKey(valuationLevel)
                        ? groupsByDelta.get(valuationLevel) : Collections.emptySet();
                // If the value's level is not a key in groupsByDelta, the empty set makes this
                // loop do nothing.
                for (ValuationLevelGroup group : groups)
                    storeSaldoSwitchValues(organisationElement, applier, value, positions, group);
            }
        }
    }

    /**
     * Folds all arrays, starting from the empty array, so an empty iterator returns the empty
     * array. The result is reassigned to the return value of sum at each step.
     */
    static <T extends AbstractPersistentValue> TechnicalValueArray sumValues(Iterator<T> values) {
        TechnicalValueArray result = TechnicalValueArray.getEmptyArray();
        while (values.hasNext()) {
            AbstractPersistentValue val = values.next();
            // This assert runs only when assertions are enabled.
            assert (val.getLegalEntityPartner().getObjectID() != 4203l) : "found booked value on query!";
            result = result.sum(val.getTechnicalValueArray());
        }
        return result;
    }

    static byte currencyIdOrDefault(DisplayCurrency dispC) {
        // A null currency maps to the fixed byte -123.
        return dispC != null ? dispC.getByteID() : (byte) -123;
    }

    /**
     * Lazily chains every element of each index, in collection order, keeping only those whose
     * valuation level byte ID matches.
     */
    static <T extends AbstractPersistentValue> IteratorUtil.MultipleIterator<T> iteratorForValuationLevel(final ValuationLevel valuationLevel, Collection<MultiKeyIndex<T>> indices) {
        IteratorUtil.MultipleIterator<T> result = new IteratorUtil.MultipleIterator<>();
        // The ID is read once, so the filter compares plain bytes for each element.
        final byte vlId = valuationLevel.getByteID();
        for (MultiKeyIndex<T> index : indices)
            result.addIterator(new IteratorUtil.FilterIterator<T>(index.getAllElements()) {
                @Override
                public boolean accept(T t) {
                    return t.getValuationLevelID() == vlId;
                }
            });
        return result;
    }

    /**
     * Works like the valuation level iterator, but keeps elements whose time level byte ID
     * matches.
     */
    static @NotNull <T extends AbstractPersistentValue> Iterator<T> iteratorForTimeLevel(@NotNull final TimeLevel timeLevel, @NotNull Collection<MultiKeyIndex<T>> indices) {
        final byte tlId = timeLevel.getByteID();
        IteratorUtil.MultipleIterator<T> result = new IteratorUtil.MultipleIterator<>();
        for (MultiKeyIndex<T> index : indices)
            result.addIterator(new IteratorUtil.FilterIterator<T>(index.getAllElements()) {
                @Override
                public boolean accept(T t) {
                    return t.getTimeLevelID() == tlId;
                }
            });
        return result;
    }

    /**
     * Uses a lazy stream across all indices and keeps elements whose partner short ID matches.
     */
    static @NotNull <T extends AbstractPersistentValue> Iterator<T> iteratorForPartner(@NotNull final LegalEntityPartner partner, @NotNull Collection<MultiKeyIndex<T>> indices) {
        final short pId = partner.getShortID();
        return indices.stream()
                .flatMap(i -> IteratorUtil.buildStream(i.getAllElements()))
                .filter(t -> t.getLegalEntityPartnerID() == pId)
                .iterator();
    }

    /**
     * The index is found through the value's own holder. If no index exists, nothing happens. An
     * index left empty is removed from the map, so the map holds only indices that still have
     * elements.
     */
    static <T extends AbstractPersistentValue> void removeValue(Map<? extends ValueHolder, MultiKeyIndex<T>> indexMap, T value) {
        MultiKeyIndex<T> index = indexMap.get(value.getValueHolder());
        if(index == null) return;

        index.remove(value);
        if(!index.getAllElements().hasNext()) {
            indexMap.remove(value.getValueHolder());
        }
    }

    static boolean isSingleDefaultId(long[] dataLevelIds) {
        // True only for an array with exactly one element equal to -9999. An empty array returns
        // false.
        return dataLevelIds.length == 1 && dataLevelIds[0] == -9999L;
    }

    /**
     * Stores the saldo switch values for a position if the legal entity partner is a legal entity partner item.
     *
     * @param organisationElement reference to the organisation element of the value
     * @param applier receives the value together with each saldo switch value
     * @param value value that is stored at the position
     * @param positions collection of positions for which the values should be stored
     * @param valuationLevel the valuation level of the saldo switch values
     */
    private static void storeSaldoSwitchValues(
            OrganisationElementReference organisationElement,
            BiConsumer<PersistentValue, AbstractPersistentValue> applier,
            PersistentValue value, Set<FinancialPosition> positions,
            ValuationLevel valuationLevel) {
        // Only partner items receive saldo switch values; values for any other partner add nothing
        // here.
        if (value.getLegalEntityPartner() instanceof LegalEntityPartnerItem) {
            for (FinancialPosition position : positions) {
                // Each position gets its own target, keyed by that position and by the valuation
                // level passed in, not by the value's own level. Transaction currency is not part
                // of this key.
                applier.accept(
                        value,
                        PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().getOrCreateValue(
                                position,
                                organisationElement,
                                value.getTimeLevel(),
                                valuationLevel,
                                value.getDisplayCurrency(),
                                (LegalEntityPartnerItem) value.getLegalEntityPartner(),
                                value.getTransactionType()
                        )
                );
            }
        }
    }

    private static void storeValuesForPosition(FinancialPosition positionMember, FinancialPosition position,
                                               boolean books, @Nullable FinancialValueHolder holder) {
        // Only values held directly by this position are read; its children are reached by the
        // recursive caller.
        Iterator<PersistentValue> persistentValues = DefaultValuesDatabase.currentDatabase().getAllValuesByHolder(position);
        IteratorUtil.FilterIterator<PersistentValue> filteredPersistentValues = new IteratorUtil.FilterIterator<PersistentValue>(persistentValues) {
            @Override
            public boolean accept(PersistentValue persistentValue) {
                final FinancialValueHolder foundHolder = persistentValue.getFinancialValueHolder();
                // Keeps values whose financial holder has no value children, or whose holder is
                // quoted even if it has children.
                return !foundHolder.getValueChildren().hasNext() || QuoteSupport.isQuoted(foundHolder);
            }
        };
        Map<ValueSource, AdditionalValueSourceDataMap> updateMap = Collections.singletonMap(null, null);

        // Booking runs generate updates with REMOVE_VALUES_FROM_PARENT; otherwise no strategy is
        // applied.
        Set<ValueHandleStrategy> strategies = books
                ? EnumSet.of(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT)
                : Collections.emptySet();
        Collection<InnerAccountValueUpdate> innerUpdates =
                InnerAccountValueUpdate.generateUpdates(updateMap, filteredPersistentValues, strategies);

        // Stored updates aggregate into both the consolidatable hierarchy and the consolidatable
        // itself.
        EnumSet<StoringValueHandler.AggregateType> aggregateTypes =
                EnumSet.of(StoringValueHandler.AggregateType.CONSOLIDATABLE_HIERARCHY, StoringValueHandler.AggregateType.CONSOLIDATABLE);

        for (InnerAccountValueUpdate update : innerUpdates) {
            // Each update gets its own context, built from the update, the organisation element
            // position, the optional holder and the aggregate types.
            ValueStoreContext storeContext = FilteredValueStoreContext.create(update, positionMember, holder, aggregateTypes);
            update.store(storeContext);
        }
    }
}

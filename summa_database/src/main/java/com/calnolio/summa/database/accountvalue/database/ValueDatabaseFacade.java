package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.BookingEntryInformationQuicklyProvidable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import ln.base_util.IteratorUtil;
import ln.imdb.persistent.indices.Index;
import ln.imdb.persistent.indices.MultiKeyIndex;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class acts as an interface between the rest of the code and the underlying value databases (see
 * {@link DefaultValuesDatabase} and {@link PositionSaldoSwitchTotalValuesDatabase}).
 *
 */
public class ValueDatabaseFacade {

    /**
     * Returns an iterator over all values that are stored for the given value holder.
     * @param valueHolder the value holder
     * @return an iterator over all values
     */
    @NotNull
    public static Iterator<PersistentValue> getAllValueHolderValues(@NotNull ValueHolder valueHolder) {
        return DefaultValuesDatabase.currentDatabase().getValuesByHolder(valueHolder);
    }

    /**
     * Returns an iterator over all values that are stored for the given financial value holder. If the object is also
     * an instance of {@link BookingEntryInformationQuicklyProvidable} and does not have a booking entry,
     * then an empty iterator will be returned.
     *
     * @param financialValueHolder the financial value holder
     * @return an iterator over all relevant values
     */
    @NotNull
    public static Iterator<PersistentValue> getAllDefaultConsolidatableValues(@NotNull FinancialValueHolder financialValueHolder) {
        // Unlike getAllConsolidatableValues, no exception is made here for consolidation
        // accounting areas.
        if (financialValueHolder instanceof BookingEntryInformationQuicklyProvidable) {
            // do not return values for objects that have no booking entries
            BookingEntryInformationQuicklyProvidable bookingEntryContainer =
                    (BookingEntryInformationQuicklyProvidable) financialValueHolder;
            if (bookingEntryContainer.hasNoBookingEntry()) {
                return Collections.emptyIterator();
            }
        }

        return DefaultValuesDatabase.currentDatabase().getValuesByFinancialHolder(financialValueHolder);
    }

    /**
     * Updates the position saldo switch values for the given valuation level group and value sources.
     * @param valuationLevelGroup the valuation level group
     * @param sources the first set of value sources
     * @param otherSources the second set of value sources
     */
    public static void updateSaldoSwitchValues(@NotNull ValuationLevelGroup valuationLevelGroup,
            Set<Byte> sources, Set<Byte> otherSources) {

        // if no sources are passed, there is no need to compute the saldo switch values
        if (sources.isEmpty() && otherSources.isEmpty()) {
            // Both sets must be non-null, since isEmpty is called on each.
            return;
        }

        // regroupValues runs whenever at least one of the sets holds a source.
        PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase()
                .regroupValues(valuationLevelGroup, sources, otherSources);
    }

    /**
     * Returns an iterator over all values that are stored for the given consolidatable financial value holder.
     * If the item is also an instance of {@link BookingEntryInformationQuicklyProvidable} but has no
     * booking entry, then an empty iterator is returned, except if the holder is instance of
     * {@link ConsolidationAccountingArea} or is instance of {@link AccountingAreaElement} and
     * {@link QuoteDependentReferenceTarget} whose financial area is the {@link ConsolidationAccountingArea}.
     *
     * @param financialValueHolder the financial value holder
     * @return an iterator over all relevant values
     */
    @NotNull
    public static Iterator<PersistentValue> getAllConsolidatableValues(@NotNull FinancialValueHolder financialValueHolder) {
        // Consolidation accounting areas, and elements whose financial area is one, are always
        // looked up in the database, even when they report no booking entry.
        boolean shouldFindValues = (financialValueHolder instanceof ConsolidationAccountingArea) || (financialValueHolder instanceof AccountingAreaElement
                && (financialValueHolder instanceof QuoteDependentReferenceTarget) && ((QuoteDependentReferenceTarget<?>) financialValueHolder).getFinancialArea() instanceof ConsolidationAccountingArea);

        if (!shouldFindValues && financialValueHolder instanceof BookingEntryInformationQuicklyProvidable) {
            // do not return values for objects that have no booking entries
            BookingEntryInformationQuicklyProvidable bookingEntryContainer = (BookingEntryInformationQuicklyProvidable) financialValueHolder;
            if (bookingEntryContainer.hasNoBookingEntry()) {
                return Collections.emptyIterator();
            }
        }

        return DefaultValuesDatabase.currentDatabase().getValuesByFinancialHolder(financialValueHolder);
    }

    /**
     * Returns true if the given booking valuation level type matches to the given valuation level, false otherwise.
     * @param bookingValuationLevelType the booking valuation level type
     * @param valuationLevel the valuation level
     * @return true if the types match, false otherwise
     */
    public static boolean doesBookingValuationLevelTypeMatchToValuationLevel(BookingValuationLevelType bookingValuationLevelType, ValuationLevel valuationLevel) {
        return AccountValueUtils.shouldStoreAtLevel(bookingValuationLevelType, valuationLevel);
    }

    /**
     * Returns true if any value exists at the given time level for the given value holder and displayed financial
     * object.
     * @param valueHolder the value holder
     * @param financialValueHolder the financial value holder the values are displayed for
     * @param timeLevel the time level
     * @return true if values exist, false otherwise
     */
    public static boolean hasValues(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel) {
        // Sources are checked in order: the saldo switch database, then the default database,
        // then, for ledger positions only, every account of the position. Each step runs only if
        // the earlier ones found nothing.
        boolean result = PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().hasValues(valueHolder, financialValueHolder, timeLevel);

        if (!result) {
            result = DefaultValuesDatabase.currentDatabase().hasValues(valueHolder, financialValueHolder, timeLevel);
        }

        if (!result && valueHolder instanceof LedgerPosition) {
            // The cast requires every LedgerPosition to be a FinancialPosition. Each account is
            // checked recursively through this method, and anyMatch stops at the first account
            // that has values.
            result = AccountUtil.getAllAccounts(((FinancialPosition) valueHolder))
                    .anyMatch(account -> hasValues(account, financialValueHolder, timeLevel));
        }

        return result;
    }

    /**
     * Returns an iterator over all {@link PersistentValue}s that have the given time level, valuation level, display
     * currency and transaction currency, for the given value holder and financial value holder.
     *
     * @param valueHolder the value holder
     * @param financialValueHolder the displayed financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @param displayCurrency the display currency (may be null)
     * @param transactionCurrency the transaction currency
     * @return an iterator over all matching values
     */
    @NotNull
    public static Iterator<PersistentValue> getPersistentValues(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder,
            @NotNull TimeLevel timeLevel, @NotNull ValuationLevel valuationLevel, @Nullable DisplayCurrency displayCurrency, @NotNull TransactionCurrency transactionCurrency) {

        // The filter accepts every value, so all values matching the keys are returned.
        return DefaultValuesDatabase.currentDatabase().getValuesMatching(valueHolder, financialValueHolder, timeLevel,
                valuationLevel, displayCurrency, transactionCurrency, v -> true);
    }

    /**
     * Returns true if any value with the given time level, valuation level, display
     * currency and specific legal entity item exists, for the given value holder and financial value holder.
     * @param valueHolder the value holder
     * @param financialValueHolder the displayed financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @param displayCurrency the display currency (may be null)
     * @param partner the partner
     * @param transactionCurrency the transaction currency
     * @param excludedValueSources the value sources to exclude, or empty if all sources should be included
     * @param includedValueSources the value sources to include, or empty if all sources should be included
     * @return true if values exist, false otherwise
     */
    public static boolean hasValuesFor(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder,
                                       @NotNull TimeLevel timeLevel, @NotNull ValuationLevel valuationLevel, @Nullable DisplayCurrency displayCurrency, @NotNull LegalEntityPartner partner,
                                       @NotNull TransactionCurrency transactionCurrency, @NotNull ValueSourceGroup excludedValueSources, @NotNull ValueSourceGroup includedValueSources) {
        // The saldo switch cache is used only when no source filter is given and the partner is a
        // single item. Both groups are compared by identity with EMPTY, so another group without
        // sources does not qualify. A group partner falls through to the general path.
        boolean positionSaldoSwitchCacheActivated = financialValueHolder.isPositionSaldoSwitchValueCachingActivated(valueHolder) &&
                excludedValueSources == ValueSourceGroup.EMPTY && includedValueSources == ValueSourceGroup.EMPTY &&
                partner instanceof LegalEntityPartnerItem;
        if (positionSaldoSwitchCacheActivated) {
            Iterator<PersistentPositionSaldoSwitchTotalValue> positionSaldoSwitchValues = PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().openIterator(valueHolder,
                    financialValueHolder, timeLevel, valuationLevel, displayCurrency, partner, transactionCurrency);

            // Only existence is asked, so the iterator is probed once and not consumed.
            return positionSaldoSwitchValues.hasNext();
        }

        boolean allowAbstractLookup = valueHolder instanceof FinancialPosition || valueHolder instanceof BookableAccount;
        // A full lookup is needed in four cases: holders that are neither positions nor bookable
        // accounts, financial holders without full value caching, valuation level groups, and
        // positions that have children.
        boolean mustFullLookup = !allowAbstractLookup || !financialValueHolder.isFullValueCachingActivated()
                                 || valuationLevel instanceof ValuationLevelGroup ||
                                 (valueHolder instanceof FinancialPosition && !((FinancialPosition) valueHolder).getChildren().isEmpty());
        // Whenever a precise check is not possible, the answer is true without any lookup. Callers
        // must read true as "values may exist" and false as "none exist". The excluded group is
        // passed on unless it is empty, and null matching is switched on only in that empty case.
        return mustFullLookup || hasMatchingValues(valueHolder, financialValueHolder, timeLevel, valuationLevel, displayCurrency, partner,
                transactionCurrency, excludedValueSources.isEmpty() ? includedValueSources : excludedValueSources, excludedValueSources.isEmpty());
    }

    /**
     * Key of the per-transaction cache used by the three-argument hasValuesFor.
     */
    private static class HasValuesKey {
        private final ValueHolder valueHolder;
        private final ValueSourceGroup excludedValueSources;
        private final ValueSourceGroup includedValueSources;
        public HasValuesKey(ValueHolder valueHolderValue, ValueSourceGroup excludedValueSourcesValue,
                            ValueSourceGroup includedValueSourcesValue) {
            this.valueHolder = valueHolderValue;
            this.excludedValueSources = excludedValueSourcesValue;
            this.includedValueSources = includedValueSourcesValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HasValuesKey that = (HasValuesKey) o;
            // Source groups are compared by reference. Two distinct group instances never share a
            // cache entry, even if they hold the same sources.
            return Objects.equals(valueHolder, that.valueHolder) &&
                    excludedValueSources == that.excludedValueSources &&
                    includedValueSources == that.includedValueSources;
        }

        @Override
        public int hashCode() {
            return Objects.hash(valueHolder, excludedValueSources, includedValueSources);
        }
    }

    /**
     * Returns true, if any value with the given included value sources and potentially excluded ones for the
     * given value holder exists, false otherwise. The result is cached in the current transaction.
     * @param valueHolder the value holder
     * @param excludedValueSources the value sources to exclude, or empty if nothing should be excluded
     * @param includedValueSources the value sources to include, or empty if all sources should be included
     * @return true if a value exists, false otherwise
     */
    public static boolean hasValuesFor(@NotNull ValueHolder valueHolder, @NotNull ValueSourceGroup excludedValueSources,
                                       @NotNull ValueSourceGroup includedValueSources) {
        // The map is stored in the current transaction's context under this class and name.
        // Results therefore last for the whole transaction and are shared by every call in it.
        // Nothing here removes an entry when values are added or cleared later in the same
        // transaction.
        Map<HasValuesKey, Boolean> map = Transaction.current().computeContextIfAbsent(ValueDatabaseFacade.class,
                "hasValuesFor", HashMap::new);
        return map.computeIfAbsent(new HasValuesKey(valueHolder, excludedValueSources, includedValueSources), k -> {
            boolean isPosition = valueHolder instanceof FinancialPosition;
            // A saldo switch position without source filters is answered from the saldo switch
            // database alone. The default database is not consulted.
            if (isPosition && LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(((FinancialPosition) valueHolder))
                    && excludedValueSources == ValueSourceGroup.EMPTY && includedValueSources == ValueSourceGroup.EMPTY) {
                return hasPersistentSaldoSwitchValuesFor((FinancialPosition) valueHolder);
            }
            boolean allowAbstractLookup = isPosition || valueHolder instanceof BookableAccount;
            boolean excludedEmpty = excludedValueSources == ValueSourceGroup.EMPTY;
            // As in the other overloads, true is cached without a lookup for holders other than
            // positions and bookable accounts, and for positions with children.
            boolean mustFullLookup = !allowAbstractLookup || (isPosition
                                                              && !((FinancialPosition) valueHolder).getChildren().isEmpty());
            return mustFullLookup
                   || hasAnyValueFromSources(
                    DefaultValuesDatabase.currentDatabase().getValuesByHolder(valueHolder),
                    excludedEmpty ? includedValueSources : excludedValueSources,
                    excludedEmpty);
        });
    }

    /**
     * Returns true, if any value with the given included value sources and potentially excluded ones, for the
     * given value holder, financial value holder and other parameters, exists, false otherwise.
     * @param valueHolder the value holder
     * @param financialValueHolder the financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @param excludedValueSources the value sources to exclude, or empty if nothing should be excluded
     * @param includedValueSources the value sources to include, or empty if all sources should be included
     * @return true if a value exists, false otherwise
     */
    public static boolean hasValuesFor(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder,
                                       @NotNull TimeLevel timeLevel, @NotNull ValuationLevel valuationLevel,
                                       @NotNull ValueSourceGroup excludedValueSources, @NotNull ValueSourceGroup includedValueSources) {
        // Unlike the nine-argument overload, this one puts no condition on a partner and does not
        // force a full lookup for valuation level groups.
        boolean positionSaldoSwitchCacheActivated = financialValueHolder.isPositionSaldoSwitchValueCachingActivated(valueHolder) &&
                                                    excludedValueSources == ValueSourceGroup.EMPTY && includedValueSources == ValueSourceGroup.EMPTY;
        if (positionSaldoSwitchCacheActivated) {
            // The cast assumes that saldo switch caching is reported only for FinancialPosition
            // holders. Any other holder would fail here with ClassCastException.
            return hasPersistentSaldoSwitchValuesFor((FinancialPosition)valueHolder, financialValueHolder,
                    timeLevel, valuationLevel);
        }

        boolean allowAbstractLookup = valueHolder instanceof FinancialPosition
                                      || valueHolder instanceof BookableAccount;
        boolean excludedEmpty = excludedValueSources == ValueSourceGroup.EMPTY;
        boolean mustFullLookup = !allowAbstractLookup || !financialValueHolder.isFullValueCachingActivated() ||
                (valueHolder instanceof FinancialPosition && !((FinancialPosition) valueHolder).getChildren().isEmpty());
        return mustFullLookup
               || hasAnyValueFromSources(
                DefaultValuesDatabase.currentDatabase().getValuesByHolders(valueHolder, financialValueHolder),
                excludedEmpty ? includedValueSources : excludedValueSources,
                excludedEmpty);
    }

    /**
     * Returns the enhanced persistent value for the given value parameters and value source.
     *
     * @param valueHolder the value holder
     * @param financialValueHolder the financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @param displayCurrency the display currency (may be null)
     * @param transactionCurrency the transaction currency
     * @param partner the partner
     * @param transactionType the transaction type
     * @param valueSource value source
     * @return the value
     */
    @NotNull
    public static EnhancedPersistentValue getEnhancedPersistentValue(@NotNull ValueHolder valueHolder,
            @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel,
            @NotNull ValuationLevel valuationLevel, @Nullable DisplayCurrency displayCurrency,
            @NotNull TransactionCurrency transactionCurrency, @NotNull LegalEntityPartnerItem partner,
            @NotNull TransactionType transactionType, @NotNull ValueSource valueSource) {

        // The found value is dereferenced without a null check, so a value must exist for this
        // combination of keys.
        PersistentValue persistentValue = DefaultValuesDatabase.currentDatabase().findValue(valueHolder, financialValueHolder, timeLevel,
                valuationLevel, displayCurrency, partner, transactionCurrency, transactionType);

        return persistentValue.getEnhancedPersistentValue(valueSource);
    }

    // PositionSaldoSwitch-relevant
    /**
     * Gets all values of the positions saldo switch values database.
     *
     * @param financialValueHolder the financial value holder (to filter by), null if all values should be returned
     * @return an iterator over all values
     */
    @NotNull
    public static Iterator<PersistentPositionSaldoSwitchTotalValue> getPositionSaldoSwitchValues(@Nullable FinancialValueHolder financialValueHolder) {
        // A null holder selects every element of each index. Otherwise each index is asked for the
        // elements of that holder.
        Function<MultiKeyIndex<PersistentPositionSaldoSwitchTotalValue>, Iterator<PersistentPositionSaldoSwitchTotalValue>> function;
        if (financialValueHolder == null) {
            function = Index::getAllElements;
        } else {
            function = i -> i.getElements(financialValueHolder);
        }

        return PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().applyToIndexes(function);
    }

    /**
     * Gets the number of {@link PersistentPositionSaldoSwitchTotalValue}s in the position saldo switch database.
     *
     * @return the number of values
     */
    public static long getPositionSaldoSwitchValuesCount() {
        return PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().countValues();
    }

    /**
     * Cleans up the position saldo switch database for the given position.
     * @param position the position to clean up
     */
    public static void cleanUpDatabase(FinancialPosition position) {
        // Removes the position as a whole, while the two-argument overload clears the values of
        // one group only.
        PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().removePosition(position);
    }

    /**
     * Cleans up the position saldo switch database for the given position and organisation group by clearing
     * all matching values.
     * @param position the position to clean up
     * @param organisationGroup the organisation group
     */
    public static void cleanUpDatabase(FinancialPosition position, OrganisationGroup organisationGroup) {
        // Only values of the given organisation group are cleared. Values of other groups are not
        // touched by this call.
        clearAllValues(PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().getValuesForHolder(position, organisationGroup));
    }

    /**
     * Clears all values in the iterator.
     * @param iterator an iterator over values that should be cleared
     * @param <T> the type of values
     */
    public static <T extends AbstractPersistentValue> void clearAllValues(Iterator<T> iterator) {
        // All values are collected first, so clear() is never called while the source iterator is
        // being walked. A value that the iterator yields more than once is cleared only once.
        Set<T> fastIterator = IteratorUtil.buildSet(iterator);
        Iterator<T> valueIterator = fastIterator.iterator();
        while(valueIterator.hasNext()) {
            T value = valueIterator.next();
            // remove from the collected set before clearing the value
            valueIterator.remove();
            value.clear();
        }
    }

    /**
     * Returns true if any {@link PersistentPositionSaldoSwitchTotalValue} is stored for the given position.
     * @param saldoSwitchPosition the value holder
     * @return true if values exist, false otherwise
     */
    public static boolean hasPersistentSaldoSwitchValuesFor(@NotNull FinancialPosition saldoSwitchPosition) {
        // The assertion runs only with assertions enabled. Otherwise a position that is not a
        // saldo switch position is queried without complaint.
        assert LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(saldoSwitchPosition):
                "snh: requesting non positionsaldoswitch values inside of positionsaldoswitch database!";
        return PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().getAllValuesOf(saldoSwitchPosition).hasNext();
    }

    /**
     * Returns true if any {@link PersistentPositionSaldoSwitchTotalValue} is stored for the given position and for the
     * given financial value holder at the given time level.
     * @param saldoSwitchPosition the value holder
     * @param financialValueHolder the financial value holder
     * @param timeLevel the time level
     * @return true if values exist, false otherwise
     */
    public static boolean hasPersistentSaldoSwitchValuesFor(@NotNull FinancialPosition saldoSwitchPosition,
                                                            @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel) {
        assert LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(saldoSwitchPosition):
                "snh: requesting non positionsaldoswitch values inside of positionsaldoswitch database!";
        // Without full value caching the answer is true without a lookup, as in the overloads
        // below. The one-argument overload has no such shortcut.
        return !financialValueHolder.isFullValueCachingActivated() ||
                PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase()
                .getValuesForLevel(saldoSwitchPosition, financialValueHolder, timeLevel).hasNext();
    }

    /**
     * Returns true if any {@link PersistentPositionSaldoSwitchTotalValue} is stored for the given position and for the
     * given financial value holder at the given time level and valuation level.
     * @param saldoSwitchPosition the value holder
     * @param financialValueHolder the financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @return true if values exist, false otherwise
     */
    public static boolean hasPersistentSaldoSwitchValuesFor(@NotNull FinancialPosition saldoSwitchPosition,
                                                            @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel,
                                                            @NotNull ValuationLevel valuationLevel) {
        assert LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(saldoSwitchPosition):
                "snh: requesting non positionsaldoswitch values inside of positionsaldoswitch database!";
        return !financialValueHolder.isFullValueCachingActivated() ||
                PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase()
                .getValuesForValuation(saldoSwitchPosition, financialValueHolder, timeLevel, valuationLevel).hasNext();
    }

    /**
     * Returns true if any {@link PersistentPositionSaldoSwitchTotalValue} is stored for the given position and for the
     * given financial value holder at the given time level and valuation level for specific display currency.
     * @param saldoSwitchPosition the value holder
     * @param financialValueHolder the financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @param displayCurrency the display currency
     * @return true if values exist, false otherwise
     */
    public static boolean hasPersistentSaldoSwitchValuesFor(@NotNull FinancialPosition saldoSwitchPosition,
                                                            @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel,
                                                            @NotNull ValuationLevel valuationLevel, @NotNull DisplayCurrency displayCurrency) {
        assert LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(saldoSwitchPosition):
                "snh: requesting non positionsaldoswitch values inside of positionsaldoswitch database!";
        return !financialValueHolder.isFullValueCachingActivated() ||
                PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().getValuesForDisplayCurrency(saldoSwitchPosition,
                financialValueHolder, timeLevel, valuationLevel, displayCurrency).hasNext();
    }

    /**
     * Returns true if any {@link PersistentPositionSaldoSwitchTotalValue} is stored for the given position and for the
     * given financial value holder at the given time level and valuation level for specific display currency and
     * partner (!).
     * @param saldoSwitchPosition the value holder
     * @param financialValueHolder the financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @param displayCurrency the display currency
     * @param partner the partner
     * @return true if values exist, false otherwise
     */
    public static boolean hasPersistentSaldoSwitchValuesFor(@NotNull FinancialPosition saldoSwitchPosition,
                                                            @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel,
                                                            @NotNull ValuationLevel valuationLevel, @NotNull DisplayCurrency displayCurrency,
                                                            @NotNull LegalEntityPartner partner) {
        assert LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(saldoSwitchPosition):
                "snh: requesting non positionsaldoswitch values inside of positionsaldoswitch database!";
        return !financialValueHolder.isFullValueCachingActivated() ||
               hasSaldoSwitchValuesForPartner(saldoSwitchPosition, financialValueHolder, timeLevel, valuationLevel,
                       displayCurrency, partner);
    }

    /**
     * Returns true if any {@link PersistentPositionSaldoSwitchTotalValue} is stored for the given position and the
     * partner or one of its groups' children.
     * @param position the position
     * @param financialValueHolder the financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @param displayCurrency the display currency
     * @param partner the partner
     * @return true if any values are stored for the partner or any of the group's children, false otherwise
     */
    private static boolean hasSaldoSwitchValuesForPartner(FinancialPosition position, FinancialValueHolder financialValueHolder,
                         TimeLevel timeLevel, ValuationLevel valuationLevel, DisplayCurrency displayCurrency, LegalEntityPartner partner) {
        // The partner itself is queried first. For a group, its children are then searched depth
        // first until one of them has values.
        boolean hasValue = PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase()
                .getValuesForPartner(position, financialValueHolder, timeLevel, valuationLevel, displayCurrency, partner).hasNext();
        // partner is a group > check all items
        if (partner instanceof LegalEntityPartnerGroup) {
            for (LegalEntityPartnerElement element : partner.getChildren()) {
                if (hasValue) {
                    break;
                }
                // Every child is cast to LegalEntityPartner, so group children must be partners.
                // Nested groups recurse further.
                hasValue = hasSaldoSwitchValuesForPartner(position, financialValueHolder, timeLevel, valuationLevel,
                        displayCurrency, (LegalEntityPartner) element);
            }
        }
        return hasValue;
    }

    //
    // Other
    //

    /**
     * Returns an iterator over all values of both value databases at the given time level.
     * @param timeLevel the time level
     * @return an iterator over all values
     */
    @NotNull
    public static Iterator<AbstractPersistentValue> getAllTimeLevelValues(@NotNull TimeLevel timeLevel) {
        // Default database values come first, then saldo switch values. The array is raw, so
        // element types are not checked at compile time.
        return new IteratorUtil.MultipleIterator(new Iterator[]{DefaultValuesDatabase.currentDatabase().getValuesByTimeLevel(timeLevel),
                PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().getValuesByTimeLevel(timeLevel)});
    }

    /**
     * Returns an iterator over all values that are stored for the given partner.
     * @param partner the partner
     * @return an iterator over all values
     */
    @NotNull
    public static Iterator<PersistentValue> getAllLegalEntityPartnerValues(@NotNull LegalEntityPartner partner) {
        return DefaultValuesDatabase.currentDatabase().getValuesByPartner(partner);
    }

    /**
     * Returns an iterator over all values of the default value database.
     * @return an iterator over all values
     */
    public static Iterator<PersistentValue> getIteratorOverAllDatabaseValues() {
        return DefaultValuesDatabase.currentDatabase().getAllValues();
    }

    /**
     * Gets the number of values in the default value database.
     * @return the number of values
     */
    public static long getAllDatabaseValueCount() {
        return DefaultValuesDatabase.currentDatabase().countValues();
    }

    /**
     * Deletes all values of the given valuation level from both value databases.
     * @param valuationLevel the valuation level
     */
    public static void deleteAllValuationLevelValues(@NotNull ValuationLevel valuationLevel) {
        // The level is cleared in both databases, the default one first.
        DefaultValuesDatabase.currentDatabase().clearValues(valuationLevel);
        PositionSaldoSwitchTotalValuesDatabase.getCurrentDatabase().clearValues(valuationLevel);
    }

    /**
     * Creates the reference values for the given financial value holder, leaving out the saldo switch value sources.
     * Holders without full value caching are handled through their value children.
     * @param financialValueHolder the financial value holder
     * @param reference the organisation element reference
     */
    public static void createReferenceValuesFromSourceWithoutSaldoSwitch(@NotNull FinancialValueHolder financialValueHolder,
            @NotNull OrganisationElementReference reference) {
        // Holders without full value caching are not read directly. The recursion descends through
        // value children until it reaches holders with caching. Each child must be a
        // FinancialValueHolder, as the cast requires.
        if (!financialValueHolder.isFullValueCachingActivated()) {
            Iterator valueChildren = financialValueHolder.getValueChildren();
            while (valueChildren.hasNext()) {
                createReferenceValuesFromSourceWithoutSaldoSwitch((FinancialValueHolder) valueChildren.next(),
                        reference);
            }
        } else {
            Iterator<PersistentValue> iterator = DefaultValuesDatabase.currentDatabase().getValuesByFinancialHolder(financialValueHolder);
            Map valuationLevelDependencyMap = SummaRoot.current().getValuationLevelModel()
                    .getValuationLevelDependencyMap();
            // A fresh map is created for each holder with caching and is handed to
            // createReferenceValues.
            HashMap map = new HashMap<>();
            // Values are copied with every source of SALDO_SWITCH_VALUE_SOURCES left out.
            Set saldoSwitchValueSources = ValueSourceGroup.getSetFromValueSourceGroup(ValueSourceGroup.SALDO_SWITCH_VALUE_SOURCES);
            AccountValueUtils.processPersistentValues(reference, iterator, map, valuationLevelDependencyMap,
                    (value, referenceValue) -> value.addSourcesTo(saldoSwitchValueSources, referenceValue));
        }
    }

    /**
     * Updates the saldo switch values of all saldo switch parents of the old and the new parent of a position.
     * @param position the position whose parent changed
     * @param oldParent the first parent position
     * @param newParent the second parent position
     */
    public static void handlePositionParentChangeForSaldoSwitch(FinancialPosition position, FinancialPosition oldParent,
            FinancialPosition newParent) {
        LedgerSaldoSwitchHandler instance = LedgerSaldoSwitchHandler.getInstance();
        // Both sets include the parent itself. Old chains are processed before new ones, so a
        // position found in both sets is handled first with true and then with false.
        Set<FinancialPosition> oldParentPositions = instance.getAllSaldoSwitchParentPositionsIncludingItself(oldParent);
        Set<FinancialPosition> newParentPositions = instance.getAllSaldoSwitchParentPositionsIncludingItself(newParent);
        for (FinancialPosition saldoSwitchPosition : oldParentPositions) {
            // The third argument is true only for the old parent chain.
            AccountValueUtils.storeValuesRecursively(saldoSwitchPosition, position, true, null);
        }
        for (FinancialPosition saldoSwitchPosition : newParentPositions) {
            AccountValueUtils.storeValuesRecursively(saldoSwitchPosition, position, false, null);
        }
    }

    /**
     * Prepares the database values of the given saldo switch position.
     * @param position the position
     */
    public static void prepareDatabaseValuesForSaldoSwitch(@NotNull FinancialPosition position) {
        // The position serves both as the saldo switch position and as the position whose values
        // are prepared, and no organisation group is given.
        AccountValueUtils.storeValuesRecursively(position, position, false, null);
    }

    /**
     * Prepares the database values of the given position for the given saldo switch position and organisation group.
     * @param saldoSwitchPosition the saldo switch position
     * @param position the position
     * @param organisationGroup the organisation group
     */
    public static void prepareDatabaseValuesForSaldoSwitch(FinancialPosition saldoSwitchPosition, FinancialPosition position,
            OrganisationGroup organisationGroup) {
        AccountValueUtils.storeValuesRecursively(saldoSwitchPosition, position, false, organisationGroup);
    }

    /**
     * Returns true if any value exists (with the given time and valuation level etc.) for the given value holder and
     * financial value holder, that was created by one of the given value sources.
     * @param valueHolder the value holder
     * @param financialValueHolder the financial value holder
     * @param timeLevel the time level
     * @param valuationLevel the valuation level
     * @param displayCurrency the display currency (may be null)
     * @param partner the partner
     * @param transactionCurrency the transaction currency
     * @param valueSourceGroup the value sources to match
     * @param includeNull if true, one of the values may be not saved with a source
     * @return true any value matches one of the given sources, false otherwise
     */
    private static boolean hasMatchingValues(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder,
                                             @NotNull TimeLevel timeLevel, @NotNull ValuationLevel valuationLevel,
                                             @Nullable DisplayCurrency displayCurrency, @NotNull LegalEntityPartner partner,
                                             @NotNull TransactionCurrency transactionCurrency, @NotNull ValueSourceGroup valueSourceGroup,
                                             boolean includeNull) {
        Iterator<PersistentValue> iterator;

        // Iterator choice: a query partner item looks values up by display currency only, ignoring
        // partner and transaction currency. The all-currencies marker drops only the transaction
        // currency. Otherwise every key is used.
        if (partner instanceof LegalEntityPartnerItem && ((LegalEntityPartnerItem) partner).isQuery()) {
            iterator = DefaultValuesDatabase.currentDatabase().getValuesByDisplayCurrency(valueHolder, financialValueHolder, timeLevel,
                    valuationLevel, displayCurrency);
        } else if (transactionCurrency.isAllTransactionCurrencies()) {
            iterator = DefaultValuesDatabase.currentDatabase().getValuesByPartnerAndCurrency(valueHolder, financialValueHolder, timeLevel,
                    valuationLevel, displayCurrency, partner);
        } else {
            iterator = DefaultValuesDatabase.currentDatabase().openIterator(valueHolder, financialValueHolder, timeLevel,
                    valuationLevel, displayCurrency, partner, transactionCurrency);
        }

        return hasAnyValueFromSources(iterator, valueSourceGroup, includeNull);
    }

    /**
     * Returns true if any of the given values was formed by one of the given value sources.
     * @param foundValues an iterator of the values to check
     * @param valueSourceGroup the value sources to match
     * @param includeNull if true, one of the values may be not saved with a source
     * @return true any value matches one of the given sources, false otherwise
     */
    private static boolean hasAnyValueFromSources(Iterator<PersistentValue> foundValues, ValueSourceGroup valueSourceGroup, boolean includeNull) {
        // An empty input answers false before the source set is built.
        if (!foundValues.hasNext()) {
            return false;
        }

        Set<ValueSource> valueSources = new HashSet<>();
        Collections.addAll(valueSources, valueSourceGroup.getValueSources());
        if (includeNull) {
            // HashSet accepts null. The null entry stands for values that carry no particular
            // source and is handled on its own in accept below.
            valueSources.add(null);
        }

        Iterator<PersistentValue> iterator = new IteratorUtil.FilterIterator<PersistentValue>(foundValues) {
            @Override
            public boolean accept(PersistentValue value) {
                // A value matches when it holds any listed source, or, for the null entry, when it
                // holds any values at all. With sources {1, 2} and includeNull set, the set is {1,
                // 2, null}, so a value that holds only source 3 still matches through null as long
                // as it contains values.
                return valueSources.stream().anyMatch(s -> (s != null && value.containsValueSource(s)) ||
                                                            (s == null && value.getValues().containsValues()));
            }
        };

        return iterator.hasNext();
    }

}

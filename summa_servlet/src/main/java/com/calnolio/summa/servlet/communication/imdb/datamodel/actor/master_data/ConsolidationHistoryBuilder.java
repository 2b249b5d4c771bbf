/*
 * Turns master data into per-scope consolidation unit histories, each a list of accounting info
 * changes at a month and moment. The constructor fixes a sorted list of periods, files the units
 * found in the dimension histories and accounting method entries by scope, and runs
 * computeAccountingMethods, which expands the entries into per-scope, per-unit maps keyed by
 * PeriodKey. buildScopeHistories then fills accountingInfos in two passes: applyScopeHistory uses
 * shareholder quotas from the dimension histories, and fillAccountingInfo covers keys that are
 * still missing. buildAccountingInfoChanges then turns each unit's infos into a list of changes.
 * Every step reads and writes the builder's own maps, so the constructor must finish before
 * buildScopeHistories, and the two passes must run in that order.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.numeric.Percentage5;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.base.time.Period;
import com.calnolio.fi_api.accountinginfo.AccountingInfo;
import com.calnolio.fi_api.accountinginfo.AccountingInfoChange;
import com.calnolio.fi_api.accountinginfo.AccountingMethod;
import com.calnolio.fi_api.group.ConsolidationDimensionElementHistory;
import com.calnolio.fi_api.group.ConsolidationDimensionElementRef;
import com.calnolio.fi_api.group.ConsolidationDimensionHistory;
import com.calnolio.fi_api.group.ConsolidationDimensionRef;
import com.calnolio.fi_api.group.ConsolidationScopeHistory;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.fi_api.group.ConsolidationUnitHistory;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.period.Moment;
import com.calnolio.fi_api.quota.DirectQuotaInfo;
import com.calnolio.lisa.actor.master_data.ConsolidationAccountingMethodContainer;
import com.calnolio.lisa.actor.master_data.InvestmentContainer;
import com.calnolio.lisa.actor.master_data.MasterData;
import com.calnolio.lisa.actor.master_data.PeriodIntervalLimit;
import com.calnolio.lisa.locale.UILocaleManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.Month;

import calnolio.api.rest.exceptions.ResourceNotFoundException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Builds the consolidation histories of master data. */
final class ConsolidationHistoryBuilder {

    /**
     * Shared empty map returned by emptyMap for getOrDefault lookups; every caller gets the same
     * instance, so nothing may ever be written into it.
     */
    private static final WMap EMPTY_MAP = WMap.of();

    private final MasterData masterData;
    /**
     * Resolves URI paths, units, scopes, element refs and names; the constructor and
     * computeAccountingMethods catch ResourceNotFoundException around its conversions to skip
     * entries that cannot be resolved.
     */
    private final MasterDataConverter.DataModelAdapter adapter;

    /**
     * Sorted list of every period the histories are evaluated at, with each month added once; its
     * first entry bounds findAccountingMethod's backward search and its last entry closes
     * open-ended intervals.
     */
    private final IList<MonthOfYear> periods;
    /**
     * Dimension histories supply the element histories, their investments and their direct
     * shareholder quotas per period.
     */
    private final IMap<ConsolidationDimensionRef, ConsolidationDimensionHistory> dimensionHistories;

    /**
     * Scope to unit to PeriodKey to method, written only by computeAccountingMethods; a key exists
     * only where an entry's interval reached that month and moment.
     */
    private final WMap<ConsolidationScopeRef, WMap<ConsolidationUnitRef, WMap<PeriodKey, AccountingMethod>>> accountingMethods = WMap.of();
    /**
     * Same shape as accountingMethods but holding derived infos; filled first by
     * applyScopeHistory, then by fillAccountingInfo, and read by buildAccountingInfoChanges.
     */
    private final WMap<ConsolidationScopeRef, WMap<ConsolidationUnitRef, WMap<PeriodKey, AccountingInfo>>> accountingInfos = WMap.of();
    /**
     * Units found for investment and shareholder elements, grouped by scope and element;
     * buildScopeHistories takes its scopes as the ones to run applyScopeHistory for.
     */
    private final WMap<ConsolidationScopeRef, WMap<ConsolidationDimensionElementRef, ConsolidationUnitRef>> unitsByScopeAndElement = WMap.of();
    /**
     * Start point of a scope's default unit, taken from an entry with a method other than NONE;
     * buildAccountingInfoChanges turns it into the unit's opening FULL change.
     */
    private final WMap<ConsolidationUnitRef, PeriodKey> startKeys = WMap.of();
    /**
     * Month of a NONE entry met after a default unit has a start; it becomes the closing NONE
     * change, and a later non-NONE entry for the same unit raises a conflict.
     */
    private final WMap<ConsolidationUnitRef, MonthOfYear> endYears = WMap.of();

    /**
     * Lookup tables for adapter results, filled through defaultUnitOf, unitsOf and scopeOf.
     */
    private final WMap<ConsolidationScopeRef, ConsolidationUnitRef> defaultUnits = WMap.of();
    private final WMap<ConsolidationDimensionElementRef, ObjectIterable<ConsolidationUnitRef>> unitsByElement = WMap.of();
    private final WMap<ConsolidationUnitRef, ConsolidationScopeRef> scopesByUnit = WMap.of();

    /**
     * Sets up the periods and unit index and then computes accounting methods, which must come
     * last because it reads the finished periods list.
     */
    ConsolidationHistoryBuilder(
            final MasterData masterData,
            final MonthOfYear currentPeriod,
            final MasterDataConverter.DataModelAdapter adapter,
            final IMap<ConsolidationDimensionRef, ConsolidationDimensionHistory> dimensionHistories
    ) {

        this.masterData = masterData;
        this.adapter = adapter;
        this.dimensionHistories = dimensionHistories;

        final IListBuilder<MonthOfYear> periodsBuilder = IListBuilder.of();
        // The current period always goes in, so periods is never empty and its first and last
        // entries always exist.
        periodsBuilder.inject(currentPeriod);

        for (final InvestmentContainer investment : masterData.investments()) {
            if (!periodsBuilder.contains(investment.period())) {
                periodsBuilder.inject(investment.period());
            }
        }

        for (final ConsolidationAccountingMethodContainer accountingMethod : masterData.consolidationAccountingMethods()) {
            // An entry that takes effect at the end of its month also adds the following month;
            // for an end-limited entry in 2023-06, both 2023-06 and 2023-07 become periods, which
            // lets findPeriodKey move from an end-of-period key to the next month's start.
            if (accountingMethod.intervalLimit() != PeriodIntervalLimit.START_OF_PERIOD) {
                if (!periodsBuilder.contains(accountingMethod.period())) {
                    periodsBuilder.inject(accountingMethod.period());
                }

                final MonthOfYear nextPeriod = accountingMethod.period().next();
                if (!periodsBuilder.contains(nextPeriod)) {
                    periodsBuilder.inject(nextPeriod);
                }
            } else {
                if (!periodsBuilder.contains(accountingMethod.period())) {
                    periodsBuilder.inject(accountingMethod.period());
                }
            }
        }

        // Sorting comes after all additions; the contains checks above keep each month only once.
        periodsBuilder.sort(Period::compareTo);
        this.periods = periodsBuilder.build();

        // Gathers every element that is an investment or a direct shareholder at the start of any
        // period, so units of shareholders are indexed as well as the investments themselves.
        final WSet<ConsolidationDimensionElementRef> investmentRefs = WSet.of();
        for (final ConsolidationDimensionHistory dimensionHistory : dimensionHistories.values()) {
            for (final ConsolidationDimensionElementHistory elementHistory : dimensionHistory.consolidationDimensionElementHistories.values()) {
                investmentRefs.present(elementHistory.investmentRef);
                for (final MonthOfYear period : this.periods) {
                    final DirectQuotaInfo directQuotaInfo = elementHistory.directQuotaInfo(period, Moment.START_OF_PERIOD);
                    investmentRefs.presentAll(directQuotaInfo.shareholders());
                }
            }
        }

        // Each unit is filed under the scope the adapter reports for it, so one element can appear
        // under several scopes.
        for (final ConsolidationUnitRef unitRef : investmentRefs.flatMap(adapter::getConsolidationUnitRefs)) {
            unitsByScopeAndElement
                    .presentReturningValue(adapter.getConsolidationScope(unitRef), WMap::of)
                    .present(adapter.getConsolidationDimensionElementRef(unitRef), () -> unitRef);
        }

        for (final ConsolidationAccountingMethodContainer accountingMethodContainer : masterData.consolidationAccountingMethods()) {
            final ConsolidationUnitRef unitRef;
            try {
                // Entries whose investment path cannot be resolved are skipped, as
                // computeAccountingMethods also does.
                unitRef = adapter.convertUriPath(accountingMethodContainer.investment(), ConsolidationUnitRef::of);
            } catch (ResourceNotFoundException ignore) {
                continue;
            }
            unitsByScopeAndElement
                    .presentReturningValue(adapter.getConsolidationScope(unitRef), WMap::of)
                    .present(adapter.getConsolidationDimensionElementRef(unitRef), () -> unitRef);
        }

        computeAccountingMethods();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Build
    // -----------------------------------------------------------------------------------------------------------------

    IMap<ConsolidationScopeRef, ConsolidationScopeHistory> buildScopeHistories() {
        // One builder per scope, created only for scopes that have accounting methods.
        final WMap<ConsolidationScopeRef, MasterDataConverter.ScopeHistoryBuilder> scopeHistoryBuilders = WMap.of();

        final WSet<ConsolidationScopeRef> scopeRefs = WSet.of();
        // Every dimension history is applied to every indexed scope; applyScopeHistory writes with
        // force, whereas fillAccountingInfo below writes only keys that are still missing.
        for (final ConsolidationDimensionHistory dimensionHistory : dimensionHistories.values()) {
            for (final RMap.Entry<ConsolidationScopeRef, WMap<ConsolidationDimensionElementRef, ConsolidationUnitRef>> scopeEntry : unitsByScopeAndElement) {
                final ConsolidationScopeRef scopeRef = scopeEntry.key();
                applyScopeHistory(dimensionHistory, scopeRef);
                scopeRefs.present(scopeRef);
            }
        }

        // Runs after applyScopeHistory so that only keys without a derived info get the simpler
        // fallback infos; taking scopes from accountingMethods.keys() ensures fillAccountingInfo's
        // get on that map finds the scope.
        for (final ConsolidationScopeRef scopeRef : accountingMethods.keys()) {
            fillAccountingInfo(scopeRef);
            scopeRefs.present(scopeRef);
        }

        for (final ConsolidationScopeRef scopeRef : scopeRefs) {
            // Built before the check below; both passes above create the scope in accountingInfos,
            // so the get inside buildAccountingInfoChanges finds it.
            final IMap<ConsolidationUnitRef, IList<AccountingInfoChange>> accountingInfoChanges = buildAccountingInfoChanges(scopeRef);

            // Scopes known only from the dimension histories have no methods and yield no scope
            // history.
            if (!this.accountingMethods.containsKey(scopeRef)) {
                continue;
            }

            for (final ConsolidationUnitRef unitRef : accountingMethods.get(scopeRef).keys()) {
                // The builder is created before the checks below, so a scope with accounting
                // methods gets a history even when none of its units has changes.
                final MasterDataConverter.ScopeHistoryBuilder scopeHistoryBuilder = scopeHistoryBuilders.presentReturningValue(
                        scopeRef,
                        () -> new MasterDataConverter.ScopeHistoryBuilder(scopeRef)
                );
                if (!accountingInfoChanges.containsKey(unitRef)) {
                    continue;
                }

                final IList<AccountingInfoChange> changes = accountingInfoChanges.get(unitRef);
                if (changes.isEmpty()) {
                    continue;
                }

                final ConsolidationUnitHistory history = ConsolidationUnitHistory.of(unitRef, changes);
                // Unit histories are filed by the history's investmentRef, not by unitRef.
                scopeHistoryBuilder.consolidationUnitHistories.inject(history.investmentRef, history);
            }
        }

        return scopeHistoryBuilders
                .mapToMapEntry(RMap.Entry::key, kv -> kv.value().build())
                .collect(IMap.collector());
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Utility
    // -----------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static <K, V> WMap<K, V> emptyMap() {
        // The cast is unchecked and the instance is shared, so callers may only read from the
        // result.
        return (WMap<K, V>) EMPTY_MAP;
    }

    private boolean hasAccountingMethod(
            final ConsolidationScopeRef scopeRef,
            final ConsolidationUnitRef unitRef,
            final PeriodKey periodKey
    ) {
        // Checks each level in turn so no lookup runs on a missing scope or unit;
        // storedAccountingMethod is called only after this returns true.
        if (!accountingMethods.containsKey(scopeRef)) {
            return false;
        }

        if (!accountingMethods.get(scopeRef).containsKey(unitRef)) {
            return false;
        }

        if (!accountingMethods.get(scopeRef).get(unitRef).containsKey(periodKey)) {
            return false;
        }

        return true;
    }

    private AccountingMethod storedAccountingMethod(
            final ConsolidationScopeRef scopeRef,
            final ConsolidationUnitRef unitRef,
            final PeriodKey periodKey
    ) {
        // Missing scopes and units fall back to the shared empty map, so only the last lookup can
        // miss, which is why callers check hasAccountingMethod first.
        return accountingMethods
                .getOrDefault(scopeRef, emptyMap())
                .getOrDefault(unitRef, emptyMap())
                .get(periodKey);
    }

    private AccountingMethod findAccountingMethod(
            final ConsolidationScopeRef scopeRef,
            final ConsolidationUnitRef unitRef,
            final MonthOfYear period,
            final Moment moment
    ) {
        // Walks back from the query key until a stored method is found: an end-of-period query
        // tries the start of the same month, and a start-of-period query tries the end of the
        // previous month.
        final WMap<PeriodKey, AccountingMethod> defaultMap = accountingMethods
                .getOrDefault(scopeRef, emptyMap())
                .getOrDefault(unitRef, emptyMap());
        // Ends the walk: a unit with no entries is NONE at once, and so is any month before the
        // first period, which keeps the recursion finite.
        if (defaultMap.isEmpty() || period.isBefore(periods.first())) {
            return AccountingMethod.NONE;
        }
        final PeriodKey queryKey = new PeriodKey(period, moment);
        if (defaultMap.containsKey(queryKey)) {
            return defaultMap.get(queryKey);
        }

        if (moment == Moment.END_OF_PERIOD) {
            return findAccountingMethod(scopeRef, unitRef, period, Moment.START_OF_PERIOD);
        }

        // For a query at 2023-05 end with only 2023-03 start stored, the lookups go 05 end, 05
        // start, 04 end, 04 start, 03 end, 03 start and return the stored method.
        return findAccountingMethod(scopeRef, unitRef, period.minus(1), Moment.END_OF_PERIOD);
    }

    private ConsolidationUnitRef defaultUnitOf(final ConsolidationScopeRef scopeRef) {
        // Asks the adapter once per scope and keeps the result in defaultUnits.
        return defaultUnits.presentReturningValue(scopeRef, () -> adapter.getDefaultConsolidationUnitRef(scopeRef));
    }

    private ObjectIterable<ConsolidationUnitRef> unitsOf(final ConsolidationDimensionElementRef elementRef) {
        // Keeps the adapter's units for an element in unitsByElement.
        return unitsByElement.presentReturningValue(elementRef, () -> adapter.getConsolidationUnitRefs(elementRef));
    }

    private ConsolidationScopeRef scopeOf(final ConsolidationUnitRef unitRef) {
        // Keeps the adapter's scope for a unit in scopesByUnit.
        return scopesByUnit.presentReturningValue(unitRef, () -> adapter.getConsolidationScope(unitRef));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Compute lists and maps
    // -----------------------------------------------------------------------------------------------------------------

    private void computeAccountingMethods() {
        // Open-ended intervals run up to the last period, which includes the month after any
        // end-limited entry.
        final MonthOfYear latestPeriod = periods.last();

        final List<ConsolidationAccountingMethodContainer> sortedAccountingMethods = new ArrayList<>(masterData.consolidationAccountingMethods());
        // Sorting by period and then interval limit puts the entries of each scope and investment
        // pair in time order, so the first later entry with the same pair is the one that ends the
        // current interval. For one pair with entries at 2023-01 and 2023-04, the intervals are
        // 2023-01 to 2023-03 and 2023-04 to the last period.
        sortedAccountingMethods.sort(Comparator.comparing(ConsolidationAccountingMethodContainer::period).thenComparing(ConsolidationAccountingMethodContainer::intervalLimit));
        for (int i = 0; i < sortedAccountingMethods.size(); i++) {
            final ConsolidationAccountingMethodContainer methodContainer = sortedAccountingMethods.get(i);

            MonthOfYear endPeriod = null;
            // Matches by the raw area and investment values before any URI is resolved.
            for (int j = i + 1; j < sortedAccountingMethods.size(); j++) {
                final ConsolidationAccountingMethodContainer nextMethodContainer = sortedAccountingMethods.get(j);
                if (sameScopeAndInvestment(methodContainer, nextMethodContainer)) {
                    // Ends the interval in the month before the next entry for the same scope and
                    // investment, or in the same month when both entries fall in it.
                    endPeriod = nextMethodContainer.period().equals(methodContainer.period())
                            ? methodContainer.period()
                            : nextMethodContainer.period().previous();
                    break;
                }
            }
            // When no other AccountingMethodContainer share the same scope and investment, the last period becomes the
            // end point.
            if (endPeriod == null) {

                endPeriod = latestPeriod;
            }

            MonthOfYearInterval periodInterval = MonthOfYearInterval.of(methodContainer.period(), endPeriod);

            // skip entries whose investment or consolidation scope cannot be resolved
            final ConsolidationUnitRef unitRef;
            final ConsolidationScopeRef scopeRef;
            final ConsolidationUnitRef defaultUnitRef;
            try {
                unitRef = adapter.convertUriPath(methodContainer.investment(), ConsolidationUnitRef::of);
                scopeRef = adapter.convertUriPath(methodContainer.consolidationArea(), ConsolidationScopeRef::of);
                defaultUnitRef = defaultUnitOf(scopeRef);
            } catch (ResourceNotFoundException ex) {
                continue;
            }

            final WMap<ConsolidationUnitRef, WMap<PeriodKey, AccountingMethod>> scopeAccountingMethods = accountingMethods
                    .presentReturningValue(scopeRef, WMap::of);
            final AccountingMethod accountingMethod = MasterDataConverter.toAccountingMethod(methodContainer.consolidationMethod());

            // A scope's default unit gets start and end bookkeeping and an entry for every month
            // of its interval, not just for the months in periods.
            if (unitRef.equals(defaultUnitRef)) {
                // A NONE entry counts as an end only once a start is recorded; a NONE entry before
                // any start leaves endYears untouched.
                if (accountingMethod == AccountingMethod.NONE) {
                    if (startKeys.containsKey(unitRef)) {
                        endYears.present(unitRef, periodInterval::first);
                    }
                } else {
                    // A non-NONE method after the default unit has been ended is rejected with a
                    // conflict thrown out of the constructor; the message names the unit, the
                    // scope and the month.
                    if (endYears.containsKey(unitRef)) {
                        MonthOfYear year = periodInterval.first();
                        Month yearMonth = Month.valueOf(year.year(), year.month());
                        throw new ActorRuntimeException(Failure.conflict(DisplayDataFormatContextManager.toDisplayString(UIText
                                .textDE(
                                        "Der Konsolidierungskreis wurde für die Konsolidierung in '%3' deaktiviert, da die "
                                                + "Standardkonsolidierungseinheit '%1' in '%2' für '%3' nicht in die Konsolidierung einbezogen wurde. "
                                                + "Legen Sie einen neuen Konsolidierungskreis mit '%1' an, um zukünftige Konsolidierungen durchzuführen.")
                                .param("%1", adapter.getName(unitRef.oid))
                                .param("%2", adapter.getName(scopeRef.oid))
                                .param("%3", UILocaleManager.getInstance().getUIDateFormat().getMonthFormat().format(yearMonth))
                                .build()
                        )));
                    }

                    // The start uses the interval's first month with the moment taken from the
                    // interval limit.
                    startKeys.present(unitRef, () -> new PeriodKey(
                            periodInterval.first(),
                            methodContainer.intervalLimit() == PeriodIntervalLimit.START_OF_PERIOD
                                    ? Moment.START_OF_PERIOD
                                    : Moment.END_OF_PERIOD
                    ));
                }

                boolean isFirst = true;
                for (final MonthOfYear period : periodInterval) {
                    // the first period uses the moment of the interval limit, all later periods start at the start
                    // of the period
                    if (isFirst) {
                        final Moment actualMoment = methodContainer.intervalLimit() == PeriodIntervalLimit.START_OF_PERIOD
                                ? Moment.START_OF_PERIOD
                                : Moment.END_OF_PERIOD;

                        scopeAccountingMethods
                                .presentReturningValue(unitRef, WMap::of)
                                .inject(new PeriodKey(period, actualMoment), accountingMethod);
                        isFirst = false;
                    } else {
                        scopeAccountingMethods
                                .presentReturningValue(unitRef, WMap::of)
                                .inject(new PeriodKey(period, Moment.START_OF_PERIOD), accountingMethod);
                    }
                }
                // Default units stop here; the code below handles every other unit.
                continue;
            }

            // Units other than the default unit only get entries for the consolidation periods inside the interval,
            // all at the moment given by the interval limit.
            final Moment intervalMoment = methodContainer.intervalLimit() == PeriodIntervalLimit.START_OF_PERIOD
                    ? Moment.START_OF_PERIOD
                    : Moment.END_OF_PERIOD;

            // Filtering on periods leaves non-default units without keys for months between
            // periods; findAccountingMethod bridges those gaps by walking back. For an interval
            // 2023-01 to 2023-12 with only 2023-01 and 2023-06 as periods, keys go in for those
            // two months, both at intervalMoment.
            final IList<MonthOfYear> consolidationPeriods = periods;
            periodInterval
                    .filter(consolidationPeriods::contains)
                    .forEach(period -> {
                        scopeAccountingMethods
                                .presentReturningValue(unitRef, WMap::of)
                                .force(new PeriodKey(period, intervalMoment), accountingMethod);
                    });
        }

    }

    private boolean sameScopeAndInvestment(
            @NotNull final ConsolidationAccountingMethodContainer entry,
            @NotNull final ConsolidationAccountingMethodContainer possibleEndEntry
    ) {
        // Values are compared with equals, so two values that differ but resolve to the same unit
        // count as different.
        if (!possibleEndEntry.consolidationArea().equals(entry.consolidationArea())) {
            return false;
        }

        if (!possibleEndEntry.investment().equals(entry.investment())) {
            return false;
        }

        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Building intermediate representations based on period intervals
    // -----------------------------------------------------------------------------------------------------------------

    private void applyScopeHistory(
            final ConsolidationDimensionHistory dimensionHistory,
            final ConsolidationScopeRef scopeRef
    ) {
        // Derives infos for one dimension history in one scope from the stored methods, using the
        // elements' direct quotas for PROPORTIONAL and EQUITY.
        final WMap<ConsolidationUnitRef, WMap<PeriodKey, AccountingInfo>> scopeAccountingInfos = accountingInfos
                .presentReturningValue(scopeRef, WMap::of);

        final ConsolidationUnitRef defaultUnit = defaultUnitOf(scopeRef);

        for (final ConsolidationDimensionElementHistory elementHistory : dimensionHistory.consolidationDimensionElementHistories.values()) {
            // Elements with no unit in this scope are skipped.
            final ConsolidationUnitRef unitRef = unitInScope(scopeRef, elementHistory.investmentRef);
            if (unitRef == null) {
                continue;
            }

            final WMap<PeriodKey, AccountingInfo> unitAccountingInfos = scopeAccountingInfos.presentReturningValue(
                    unitRef,
                    WMap::of
            );

            // Only keys with a stored method get an info, which for a non-default unit means
            // months from periods inside its intervals.
            for (final MonthOfYear period : periods) {
                for (final Moment moment : Moment.values()) {
                    final PeriodKey periodKey = new PeriodKey(period, moment);
                    if (!hasAccountingMethod(scopeRef, unitRef, periodKey)) {
                        continue;
                    }

                    final AccountingMethod method = storedAccountingMethod(scopeRef, unitRef, periodKey);
                    switch (method) {
                        case NONE:
                            // NONE is written only once the unit's map holds some info, so a
                            // unit's infos never start with NONE.
                            if (!unitAccountingInfos.isEmpty()) {
                                unitAccountingInfos.force(periodKey, AccountingInfo.NONE);
                            }
                            break;
                        case FULL: {
                            // FULL always names the default unit with the fixed Percentage5 value
                            // that FULL uses throughout this class.
                            unitAccountingInfos.force(
                                    periodKey,
                                    AccountingInfo.of(AccountingMethod.FULL, IMap.of(defaultUnit, Percentage5.of(10000000L)))
                            );
                            break;
                        }
                        case PROPORTIONAL:
                        case EQUITY: {
                            // Quotas are read at the start of the period even when periodKey is
                            // the end-of-period key.
                            final DirectQuotaInfo directQuotaInfo = elementHistory.directQuotaInfo(period, Moment.START_OF_PERIOD);
                            final IMapBuilder<ConsolidationUnitRef, Percentage5> quotaMapBuilder = IMapBuilder.of();
                            for (final ConsolidationDimensionElementRef shareHolder : directQuotaInfo.shareholders()) {
                                // A shareholder counts only if it has a unit in this scope and
                                // findAccountingMethod finds that unit FULL at this period and
                                // moment; other shareholders are left out, so the quota map can
                                // end up empty.
                                final ConsolidationUnitRef shareholderUnitRef = unitInScope(scopeRef, shareHolder);
                                if (shareholderUnitRef == null) {
                                    continue;
                                }
                                if (findAccountingMethod(scopeRef, shareholderUnitRef, period, periodKey.moment) != AccountingMethod.FULL) {
                                    continue;
                                }
                                quotaMapBuilder.force(shareholderUnitRef, Percentage5.of(directQuotaInfo.directQuotaOfShareholder(shareHolder)));
                            }
                            unitAccountingInfos.force(periodKey, AccountingInfo.of(method, quotaMapBuilder.build()));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Covers units that have methods but got no infos from the dimension histories, and the gaps
     * in those that did; it is called only with scopes from accountingMethods.keys(), so the get
     * below finds the scope.
     */
    private void fillAccountingInfo(final ConsolidationScopeRef scopeRef) {
        final WMap<ConsolidationUnitRef, WMap<PeriodKey, AccountingInfo>> scopeAccountingInfos = accountingInfos
                .presentReturningValue(scopeRef, WMap::of);

        final ConsolidationUnitRef defaultUnit = defaultUnitOf(scopeRef);

        for (final ConsolidationUnitRef unitRef : accountingMethods.get(scopeRef).keys()) {
            final WMap<PeriodKey, AccountingInfo> unitAccountingInfos = scopeAccountingInfos.presentReturningValue(
                    unitRef,
                    WMap::of
            );

            for (final MonthOfYear period : periods) {
                for (final Moment moment : Moment.values()) {
                    final PeriodKey periodKey = new PeriodKey(period, moment);
                    // Keys already set by applyScopeHistory are kept; only missing keys with a
                    // stored method are filled.
                    if (unitAccountingInfos.containsKey(periodKey) || !hasAccountingMethod(scopeRef, unitRef, periodKey)) {
                        continue;
                    }

                    final AccountingMethod method = storedAccountingMethod(scopeRef, unitRef, periodKey);
                    switch (method) {
                        case NONE:
                            if (!unitAccountingInfos.isEmpty()) {
                                unitAccountingInfos.inject(periodKey, AccountingInfo.NONE);
                            }
                            break;
                        case FULL: {
                            unitAccountingInfos.inject(
                                    periodKey,
                                    AccountingInfo.of(AccountingMethod.FULL, IMap.of(defaultUnit, Percentage5.of(10000000L)))
                            );
                            break;
                        }
                        case PROPORTIONAL:
                        case EQUITY: {
                            // With no quota data here, PROPORTIONAL and EQUITY get a zero quota
                            // held by the default unit.
                            unitAccountingInfos.inject(periodKey, AccountingInfo.of(method, IMap.of(defaultUnit, Percentage5.of(0L))));
                            break;
                        }
                    }
                }
            }
        }
    }

    @Nullable
    private ConsolidationUnitRef unitInScope(
            final ConsolidationScopeRef scopeRef,
            final ConsolidationDimensionElementRef elementRef
    ) {
        // Returns the first of the element's units, in the adapter's order, whose scope is
        // scopeRef, or null when there is none.
        for (final ConsolidationUnitRef unitRef : unitsOf(elementRef)) {
            if (scopeRef.equals(scopeOf(unitRef))) {
                return unitRef;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Build the entry histories from the calculated accounting infos.
    // -----------------------------------------------------------------------------------------------------------------

    @NotNull
    private IMap<ConsolidationUnitRef, IList<AccountingInfoChange>> buildAccountingInfoChanges(
            final ConsolidationScopeRef scopeRef
    ) {
        // Builds one change list per unit by walking the periods and moments and keeping only the
        // points where the info changes.
        final WMap<ConsolidationUnitRef, IListBuilder<AccountingInfoChange>> accountingInfoChanges = WMap.of();

        final ConsolidationUnitRef defaultUnit = defaultUnitOf(scopeRef);
        final WMap<ConsolidationUnitRef, WMap<PeriodKey, AccountingInfo>> unitAccountingInfos = accountingInfos.get(scopeRef);

        boolean seenDefaultUnit = false;
        for (final ConsolidationUnitRef unitRef : unitAccountingInfos.keys()) {
            final WMap<PeriodKey, AccountingInfo> periodAccountingInfos = unitAccountingInfos.get(unitRef);

            // If possible, start by adding the origination of the default unit
            if (!seenDefaultUnit && unitRef.equals(defaultUnit)) {
                // A default unit without a recorded start is skipped and gets no list from its
                // infos; the block after the loop then makes it FULL from the first period.
                if (!startKeys.containsKey(unitRef)) {
                    continue;
                }

                // The start key may name a month and moment with no info; findPeriodKey then takes
                // the other moment of that month or, for an end-of-period start, the next month's
                // start, so start (2023-06, end) with no 2023-06 info resolves to (2023-07, start)
                // if that key exists.
                final PeriodKey startKey = findPeriodKey(
                        startKeys.get(unitRef),
                        Moment.START_OF_PERIOD,
                        periodAccountingInfos
                );

                // When no start key is found, the default unit falls through to the generic walk
                // below.
                if (startKey != null) {
                    final IListBuilder<AccountingInfoChange> ds = accountingInfoChanges.presentReturningValue(
                            defaultUnit,
                            IListBuilder::of
                    );
                    ds.inject(AccountingInfoChange.of(
                            startKey.period,
                            startKey.moment,
                            AccountingInfo.of(AccountingMethod.FULL, IMap.of(defaultUnit, Percentage5.of(10000000L)))
                    ));

                    // The end lookup prefers the end of the month stored in endYears.
                    final MonthOfYear endYear = endYears.getOrNull(unitRef);
                    if (endYear != null) {
                        final PeriodKey endKey = findPeriodKey(
                                new PeriodKey(endYear, Moment.END_OF_PERIOD),
                                Moment.END_OF_PERIOD,
                                periodAccountingInfos
                        );
                        if (endKey != null) {
                            ds.inject(AccountingInfoChange.of(endKey.period, endKey.moment, AccountingInfo.NONE));
                        }
                    }
                    // The default unit's list then holds just a start change and possibly an end
                    // change, whatever its other infos are.
                    seenDefaultUnit = true;
                    continue;
                }
            }

            final IListBuilder<AccountingInfoChange> ds = IListBuilder.of();

            for (final MonthOfYear period : periods) {
                for (final Moment moment : Moment.values()) {
                    final PeriodKey periodKey = new PeriodKey(period, moment);
                    // A key with no info can still close a list: a stored NONE after at least one
                    // change adds a NONE change with an empty quota map.
                    if (!periodAccountingInfos.containsKey(periodKey)) {
                        if (!hasAccountingMethod(scopeRef, unitRef, periodKey)) {
                            continue;
                        }
                        if (storedAccountingMethod(scopeRef, unitRef, periodKey) != AccountingMethod.NONE) {
                            continue;
                        }
                        if (ds.isEmpty()) {
                            continue;
                        }
                        ds.inject(AccountingInfoChange.of(period, periodKey.moment, AccountingInfo.of(AccountingMethod.NONE, IMap.of())));
                        continue;
                    }

                    final AccountingInfo accountingInfo = periodAccountingInfos.get(periodKey);

                    // Leading NONE infos are dropped and a repeat of the last info is skipped, so
                    // each element marks a real change; infos FULL, FULL, EQUITY at three keys
                    // give two changes.
                    if (ds.isEmpty() && accountingInfo.accountingMethod == AccountingMethod.NONE) {
                        continue;
                    }
                    if (!ds.isEmpty() && accountingInfo.equals(ds.last().info)) {
                        continue;
                    }
                    ds.inject(AccountingInfoChange.of(period, periodKey.moment, accountingInfo));
                }
            }

            // Units with no change get no entry.
            if (!ds.isEmpty()) {
                accountingInfoChanges.inject(unitRef, ds);
            }
        }

        if (!seenDefaultUnit) {
            // Without a recorded origination, the default unit is fully consolidated from the first period on.
            final MonthOfYear firstPeriod = periods.first();
            accountingInfoChanges
                    .presentReturningValue(defaultUnit, IListBuilder::of)
                    .inject(AccountingInfoChange.of(
                            firstPeriod,
                            Moment.START_OF_PERIOD,
                            AccountingInfo.of(AccountingMethod.FULL, IMap.of(defaultUnit, Percentage5.of(10000000L)))
                    ));
        }

        return MasterDataConverter.toListMap(accountingInfoChanges);
    }

    /**
     * Looks for a key with info in periodKey's month, returning preferredMoment if it is there and
     * otherwise another moment that is there. Only an end-of-period key searched with a start
     * preference may move on to the next month's start, and any other miss returns null.
     */
    @Nullable
    private static PeriodKey findPeriodKey(
            final PeriodKey periodKey,
            final Moment preferredMoment,
            final RMap<PeriodKey, AccountingInfo> periodAccountingInfos
    ) {
        final MonthOfYear year = periodKey.period;
        PeriodKey fallback = null;
        for (final Moment moment : Moment.values()) {
            final PeriodKey otherKey = new PeriodKey(year, moment);
            if (periodAccountingInfos.containsKey(otherKey)) {
                fallback = otherKey;
                if (otherKey.moment == preferredMoment) {
                    return otherKey;
                }
            }
        }

        if (fallback != null) {
            return fallback;
        }

        // For periodKey (2023-06, end) with preferred start and no 2023-06 keys, this checks
        // (2023-07, start), the month the constructor adds after an end-limited entry.
        if (preferredMoment == Moment.START_OF_PERIOD && periodKey.moment == Moment.END_OF_PERIOD) {
            final PeriodKey nextYear = new PeriodKey(periodKey.period.next(), Moment.START_OF_PERIOD);
            if (periodAccountingInfos.containsKey(nextYear)) {
                return nextYear;
            }
        }

        return null;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Structs
    // -----------------------------------------------------------------------------------------------------------------

    private static class PeriodKey {
        /**
         * Immutable pair of month and moment; equals and hashCode cover both fields so the key can
         * be used in every period map of this class.
         */
        private final MonthOfYear period;
        private final Moment moment;

        public PeriodKey(final MonthOfYear period, final Moment moment) {
            this.period = period;
            this.moment = moment;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final PeriodKey periodKey = (PeriodKey) o;
            return period.equals(periodKey.period) && moment == periodKey.moment;
        }

        @Override
        public int hashCode() {
            return Objects.hash(period, moment);
        }

        @Override
        public String toString() {
            return "PeriodKey [" + period + '|' + moment + ']';
        }
    }

}

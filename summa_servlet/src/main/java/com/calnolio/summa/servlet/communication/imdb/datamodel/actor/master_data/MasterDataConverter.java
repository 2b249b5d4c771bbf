/*
 * Turns master data records (investment quotas per shareholder and period, consolidation methods
 * per unit, area and period, historical exchange rates) into the history objects used by
 * consolidation: dimension histories of direct quotas, scope histories of per-unit accounting
 * info, a group history and exchange-rate lookups. Every URI reference goes through the
 * DataModelAdapter callback. Each entry whose convertUriPath call throws ResourceNotFoundException
 * is skipped, and the rest of the conversion carries on. The group history is built in a fixed
 * order: sorted relevant months, then dimension histories from gap-filled investments, then scope
 * histories, which derive effective quotas per month and turn method intervals into
 * accounting-info changes. One ScopeMappings instance is threaded through the scope pass and
 * frozen into the GroupHistory only after that pass ends.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WLinkedMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.numeric.Percentage5;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.base.time.Period;
import com.calnolio.fi_api.accountinginfo.AccountingInfo;
import com.calnolio.fi_api.accountinginfo.AccountingInfoChange;
import com.calnolio.fi_api.accountinginfo.AccountingMethod;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.currency.ExchangeRate;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.fi_api.group.ConsolidationDimensionElementHistory;
import com.calnolio.fi_api.group.ConsolidationDimensionElementRef;
import com.calnolio.fi_api.group.ConsolidationDimensionHistory;
import com.calnolio.fi_api.group.ConsolidationDimensionRef;
import com.calnolio.fi_api.group.ConsolidationScopeHistory;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.fi_api.group.ConsolidationUnitHistory;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.period.Moment;
import com.calnolio.fi_api.quota.DirectInvestment;
import com.calnolio.fi_api.quota.DirectQuotaInfo;
import com.calnolio.fi_api.quota.DirectQuotaInfoChange;
import com.calnolio.fi_api.quota.EffectiveQuotaCalculatorDoublePrecision;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.lisa.actor.master_data.CategoryAndTransactionTypeContainer;
import com.calnolio.lisa.actor.master_data.ConsolidationAccountingMethodContainer;
import com.calnolio.lisa.actor.master_data.ConsolidationMethod;
import com.calnolio.lisa.actor.master_data.HistoricalRateContainer;
import com.calnolio.lisa.actor.master_data.InvestmentContainer;
import com.calnolio.lisa.actor.master_data.MasterData;
import com.calnolio.lisa.actor.master_data.PeriodIntervalLimit;
import com.calnolio.lisa.actor.master_data.ViewCurrencyHistoricalRateContainer;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.num.Decimal5;
import ln.base_data.text.Text;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import calnolio.api.rest.exceptions.ResourceNotFoundException;

import org.jetbrains.annotations.NotNull;

/**
 * Static-only holder with no static fields, so each call works on its own locals plus the
 * ScopeMappings it passes along.
 */
public final class MasterDataConverter {
    private MasterDataConverter() {
        // Throwing here keeps the class uninstantiable even when the private constructor is
        // reached by reflection.
        throw new ShouldNeverHappenException("snh");
    }

    /**
     * Calculates the first periods of inclusion for all given consolidation units, i.e. the earliest period
     * with a consolidation method other than NOT_INCLUDED.
     * If a given consolidation unit has not been part of the group at any point in time in history, the consolidation
     * unit will be missing in the resulting map.
     */
    public static IMap<ConsolidationUnitRef, MonthOfYear> firstPeriodsOfInclusion(
            MasterData masterData,
            IList<ConsolidationUnitRef> consolidationUnits,
            DataModelAdapter dataModelAdapter) {
        // Convert given consolidation units into a map first
        // (use for containment checks and translation to ref)
        final Map<URIPath, ConsolidationUnitRef> consolidationUnitMap = consolidationUnits
                .collect(Collectors.toMap(dataModelAdapter::convertRef, Function.identity()));

        // The path map built just above uses Collectors.toMap, which throws IllegalStateException
        // if two given refs convert to the same URIPath. The builder below keeps one earliest
        // period per unit.
        final IMapBuilder<ConsolidationUnitRef, MonthOfYear> builder = IMapBuilder.of();

        // Rows of every consolidation area count, so a unit included in several areas gets the
        // earliest period over all of them. Units whose rows are all NOT_INCLUDED never enter the
        // builder.
        for (final ConsolidationAccountingMethodContainer masterDataElement : masterData.consolidationAccountingMethods()) {
            if (consolidationUnitMap.containsKey(masterDataElement.investment())
                    && masterDataElement.consolidationMethod() != ConsolidationMethod.NOT_INCLUDED) {

                final ConsolidationUnitRef ref = consolidationUnitMap.get(masterDataElement.investment());
                final MonthOfYear period = masterDataElement.period();

                // Keeps the minimum. With rows for one unit at 2020-06 and then 2019-03, the first
                // inserts 2020-06 and the second replaces it because 2020-06 is after 2019-03. A
                // later 2021-01 row changes nothing.
                if (!builder.containsKey(ref) || builder.get(ref).isAfter(period)) {
                    builder.force(ref, period);
                }
            }
        }
        // An empty unit list, or master data without method rows, yields an empty map.
        return builder.build();
    }

    /**
     * Calculates the group history relevant for consolidation calculations from the given master data.
     *
     * @param masterData          the master data for which the group history should be calculated
     * @param currentAccountYear  the current account year, always part of the relevant months
     * @param dataModelAdapter    the data model adapter used to translate uris to refs
     * @return the initialized group history.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public static GroupHistory calculateGroupHistory(
            MasterData masterData,
            MonthOfYear currentAccountYear,
            DataModelAdapter dataModelAdapter) {

        IListBuilder<MonthOfYear> relevantMonthsBuilder = IListBuilder.of();
        // The current account year is always added first, so the list is never empty.
        // buildUnitAccountingInfo and accountingMethodIntervals take its first and last element
        // without checks.
        relevantMonthsBuilder.inject(currentAccountYear);

        // contains is checked before each inject so every month appears once. Investment periods
        // and method periods go into the same list.
        for (InvestmentContainer investmentContainer : masterData.investments()) {
            if (!relevantMonthsBuilder.contains(investmentContainer.period())) {
                relevantMonthsBuilder.inject(investmentContainer.period());
            }
        }

        for (ConsolidationAccountingMethodContainer accountingMethodContainer : masterData.consolidationAccountingMethods()) {
            if (!relevantMonthsBuilder.contains(accountingMethodContainer.period())) {
                relevantMonthsBuilder.inject(accountingMethodContainer.period());
            }
        }
        // Sorting is required. The first month becomes the opening month of every default unit,
        // and the last month closes open-ended method intervals. Example: account year 2021-01
        // plus rows at 2020-07 and 2022-03 give [2020-07, 2021-01, 2022-03].
        relevantMonthsBuilder.sort(Period::compareTo);

        // Dimension histories do not depend on the relevant months; they are built from the
        // gap-filled investment rows alone.
        IMap<ConsolidationDimensionRef, ConsolidationDimensionHistory> dimensionHistories = buildDimensionHistories(masterData, dataModelAdapter);

        // Mappings collected while building the scope histories
        ScopeMappings scopeMappings = new ScopeMappings();

        // This call fills scopeMappings as a side effect, so the mappings handed to GroupHistory
        // below are only complete after it returns.
        IMap<ConsolidationScopeRef, ConsolidationScopeHistory> scopeHistories = buildScopeHistories(
                dimensionHistories, masterData, relevantMonthsBuilder.build(), scopeMappings, dataModelAdapter);

        // The three mapping builders are frozen here, after all scopes were processed. Freezing
        // them earlier would drop units registered later in the pass.
        return new GroupHistory(
                scopeHistories,
                dimensionHistories,
                scopeMappings.scopeToUnit.build(),
                scopeMappings.unitToElement.build(),
                toNestedMap(scopeMappings.scopeToElements));
    }

    /**
     * Calculates the direct consolidation scope history from the given master data.
     *
     * @param masterData              the master data for which the history should be calculated
     * @param currentAccountYear      the current account year
     * @param dataModelAdapter        the data model adapter used to translate uris to refs
     * @return the initialized direct consolidation scope history.
     */
    public static DirectConsolidationScopeHistory calculateDirectConsolidationScopeHistory(
            MasterData masterData,
            MonthOfYear currentAccountYear,
            DataModelAdapter dataModelAdapter) {

        // Same dimension histories as in calculateGroupHistory. The scope work goes to
        // ConsolidationHistoryBuilder, which receives the current account year rather than a
        // relevant-month list.
        IMap<ConsolidationDimensionRef, ConsolidationDimensionHistory> dimensionHistories = buildDimensionHistories(masterData, dataModelAdapter);

        IMap<ConsolidationScopeRef, ConsolidationScopeHistory> unitHistories =
                new ConsolidationHistoryBuilder(masterData, currentAccountYear, dataModelAdapter, dimensionHistories).buildScopeHistories();

        return new DirectConsolidationScopeHistory(unitHistories);
    }

    // ==============================================================================================
    // --- Group creation -------------------------------------------------------------------------
    // ==============================================================================================

    private static IMap<ConsolidationDimensionRef, ConsolidationDimensionHistory> buildDimensionHistories(
            MasterData masterData,
            DataModelAdapter dataModelAdapter) {

        // buildDirectQuotas fills this as a side effect with the dimension of every resolved
        // investment and shareholder element, so it may only be read after the next call.
        WMap<ConsolidationDimensionElementRef, ConsolidationDimensionRef> dimensionMap = WMap.of();
        IMap<ConsolidationDimensionElementRef, IList<DirectQuotaInfoChange>> directQuotas =
                buildDirectQuotas(expandInvestments(masterData), dimensionMap, dataModelAdapter);

        WMap<ConsolidationDimensionRef, DimensionHistoryBuilder> dimensionRefsToBuilders = WMap.of();

        for (RMap.Entry<ConsolidationDimensionElementRef, ConsolidationDimensionRef> entry : dimensionMap) {
            final ConsolidationDimensionRef consolidationDimensionRef = entry.value();
            // Every element creates the builder for its dimension, including one that only appears
            // as shareholder. A dimension can therefore come out with no element histories at all.
            DimensionHistoryBuilder dimensionHistoryBuilder = dimensionRefsToBuilders.presentReturningValue(
                    consolidationDimensionRef, () -> new DimensionHistoryBuilder(consolidationDimensionRef));

            ConsolidationDimensionElementRef investmentRef = entry.key();
            // Only elements that appear as an investment have quota lists; pure shareholders add
            // nothing here.
            if (directQuotas.containsKey(investmentRef)) {

                IList<DirectQuotaInfoChange> directQuotaInfoChanges = directQuotas.get(investmentRef);

                // A history consisting of one change with a total direct quota of zero is logged
                // as inconsistent and dropped, so the element gets no history in its dimension.
                if (directQuotaInfoChanges.size() == 1 && directQuotaInfoChanges.get(0).info.totalDirectQuota().value == 0L) {
                    Logger.fatal((Data) Text.valueOf("Inconsistent master data detected - skipping empty entry for '" + investmentRef.oid + "'."));
                    continue;
                }

                // Leading zero-quota changes are stripped. i counts kept entries, so once the
                // first non-zero change is kept, later zero changes stay: totals [0, 0, 40, 0]
                // become [40, 0].
                if (directQuotaInfoChanges.size() > 1 && directQuotaInfoChanges.get(0).info.totalDirectQuota().value == 0L) {
                    // Pre-processing of master data: skip all history entries until first non-zero interest is present
                    int i = 0;
                    IListBuilder<DirectQuotaInfoChange> builder = IListBuilder.of();
                    for (DirectQuotaInfoChange directQuotaInfoChange : directQuotaInfoChanges) {
                        if (i == 0 && directQuotaInfoChange.info.totalDirectQuota().value == 0L) {
                            // Discard all entries up to first non-zero entry
                            continue;
                        }
                        builder.inject(directQuotaInfoChange);
                        i++;
                    }
                    directQuotaInfoChanges = builder.build();
                }

                ConsolidationDimensionElementHistory investmentConsolidationDimensionElementHistory =
                        ConsolidationDimensionElementHistory.of(investmentRef, directQuotaInfoChanges);
                // Keyed by the history's own investmentRef, which is the element ref it was built
                // from.
                dimensionHistoryBuilder.elementHistories.inject(
                        investmentConsolidationDimensionElementHistory.investmentRef,
                        investmentConsolidationDimensionElementHistory
                );
            }
        }

        // Each dimension builder is frozen into its ConsolidationDimensionHistory and keyed by
        // dimension ref.
        return dimensionRefsToBuilders.mapToMapEntry(RMap.Entry::key, e -> e.value().build()).collect(IMap.collector());
    }

    // ==============================================================================================
    // --- Group history calculation --------------------------------------------------------------
    // ==============================================================================================

    public static HistoricalExchangeRates calculateHistoricalRates(
            MasterData masterData,
            MonthOfYearInterval interval,
            DataModelAdapter dataModelAdapter) {

        // Collects one rate list per (period, unit, transaction currency, account, transaction
        // type) key, over all historical-rate containers whose period lies inside the interval.
        final IMapBuilder<HistoricalExchangeRates.ExchangeRateQueryKey, IList<ExchangeRate>> exchangeRateMapBuilder = IMapBuilder.of();
        for (HistoricalRateContainer historicalRateContainer : masterData.historicalRates()) {

            final MonthOfYear historicalRatePeriod = historicalRateContainer.period();

            // Ignore historical rates that are not part of the interval
            if (historicalRatePeriod.isBefore(interval.first()) || historicalRatePeriod.isAfter(interval.last())) {
                // Both interval bounds are inclusive: for 2020-01..2020-12 a 2020-12 rate is kept
                // and a 2021-01 rate is skipped.
                continue;
            }

            final ConsolidationUnitRef consolidationUnitRef;
            final TransactionCurrencyRef transactionCurrencyRef;
            // If the unit or the transaction currency cannot be resolved, the container
            // contributes nothing, not even for its valid categories.
            try {
                consolidationUnitRef = dataModelAdapter
                        .convertUriPath(historicalRateContainer.consolidationUnit(), ConsolidationUnitRef::of);
                transactionCurrencyRef = dataModelAdapter
                        .convertUriPath(historicalRateContainer.transactionCurrency(), TransactionCurrencyRef::of);
            } catch (ResourceNotFoundException e) {
                // Consolidation unit/transaction currency not found, skip entry
                continue;
            }

            // Built once per container and shared by every key the container produces. It can be
            // empty when no view currency resolves, and such keys are still added.
            final IList<ExchangeRate> exchangeRates = buildExchangeRates(
                    dataModelAdapter, historicalRateContainer, transactionCurrencyRef);

            // Per-container map. present adds a key only once, so a repeated account within one
            // container keeps the same shared list.
            final WMap<HistoricalExchangeRates.ExchangeRateQueryKey, IList<ExchangeRate>> allExchangeRates = WMap.of();

            for (CategoryAndTransactionTypeContainer categoryAndTransactionType : historicalRateContainer.categoryAndTransactionTypes()) {

                final TransactionTypeRef transactionTypeRef;
                final CategoryRef categoryRef;
                try {
                    transactionTypeRef = dataModelAdapter.convertUriPath(
                            categoryAndTransactionType.transactionType(),
                            TransactionTypeConverter::toTransactionTypeRef);
                    // categoryOf asks the adapter whether the resolved id is an account or an
                    // item.
                    categoryRef = dataModelAdapter.convertUriPath(
                            categoryAndTransactionType.category(),
                            id -> categoryOf(id, dataModelAdapter));
                } catch (ResourceNotFoundException e) {
                    // Transaction type or category not found - ignore this entry
                    continue;
                }

                // Items are expanded to their accounts, so one category pair yields one key per
                // account. An item with accounts a1 and a2 under transaction type t gives two keys
                // holding the same rate list.
                for (AccountRef accountRef : accountsOf(categoryRef, dataModelAdapter)) {
                    allExchangeRates.present(
                            new HistoricalExchangeRates.ExchangeRateQueryKey(
                                    historicalRatePeriod, consolidationUnitRef, transactionCurrencyRef, accountRef,
                                    transactionTypeRef), () -> exchangeRates);
                }
            }
            // Merged only after all pairs of this container are handled. Pairs whose type or
            // category failed to resolve are absent.
            exchangeRateMapBuilder.injectAll(allExchangeRates);
        }

        return new HistoricalExchangeRates(exchangeRateMapBuilder.build());
    }

    /**
     * Builds one ExchangeRate per view currency, from the transaction currency into that reporting
     * currency. View currencies that cannot be resolved are left out, so the list may be shorter
     * than the input or empty.
     */
    private static IList<ExchangeRate> buildExchangeRates(
            DataModelAdapter dataModelAdapter,
            HistoricalRateContainer historicalRateContainer,
            TransactionCurrencyRef transactionCurrencyRef) {

        final IListBuilder<ExchangeRate> exchangeRateBuilder = IListBuilder.of();
        for (ViewCurrencyHistoricalRateContainer viewCurrencyHistoricalRate : historicalRateContainer.viewCurrencyHistoricalRates()) {

            final ReportingCurrencyRef reportingCurrencyRef;
            try {
                reportingCurrencyRef = dataModelAdapter.convertUriPath(viewCurrencyHistoricalRate.viewCurrency(), ReportingCurrencyRef::of);
            } catch (ResourceNotFoundException e) {
                // Ignore non-existing reporting currency
                continue;
            }

            exchangeRateBuilder.inject(
                    new ExchangeRate(transactionCurrencyRef, reportingCurrencyRef, viewCurrencyHistoricalRate.historicalRate().doubleValue()));
        }

        return exchangeRateBuilder.build();
    }

    @NotNull
    private static IList<AccountRef> accountsOf(CategoryRef categoryRef, DataModelAdapter dataModelAdapter) {
        // categoryOf only produces AccountRef or ItemRef, so the cast below holds for refs built
        // in this class.
        if (categoryRef instanceof ItemRef) {
            // An item maps to whatever accounts the adapter lists. If it has none, the list is
            // empty and the caller adds no key for that pair.
            return dataModelAdapter.getAccounts((ItemRef) categoryRef).collect(IList.collector());
        }
        // Any category that is not an item is a single account
        return IList.of((AccountRef) categoryRef);
    }

    /**
     * Mapper passed to convertUriPath to build the typed ref for a category id.
     */
    private static CategoryRef categoryOf(long id, DataModelAdapter dataModelAdapter) {
        if (dataModelAdapter.isAccount(id)) {
            return AccountRef.of(id);
        } else {
            return ItemRef.of(id);
        }
    }

    /**
     * For each dimension, derives effective quotas per scope and month. Those quotas and the
     * consolidation-method rows are then turned into unit accounting histories grouped by scope.
     */
    private static IMap<ConsolidationScopeRef, ConsolidationScopeHistory> buildScopeHistories(
            IMap<ConsolidationDimensionRef, ConsolidationDimensionHistory> dimensionHistories,
            MasterData masterData,
            ObjectIterable<MonthOfYear> relevantMonths,
            ScopeMappings scopeMappings,
            DataModelAdapter dataModelAdapter) {

        // Shared across all dimensions, so a scope reached from several dimensions keeps one
        // builder.
        WMap<ConsolidationScopeRef, ScopeHistoryBuilder> scopeRefsToBuilders = WMap.of();

        for (ConsolidationDimensionHistory dimension : dimensionHistories.values()) {
            WLinkedMap<MonthOfYear, WSet<DirectInvestment>> directInvestedQuotaInfos;
            WSet<ConsolidationDimensionElementRef> investmentRefs = WSet.of();
            // Also fills investmentRefs with every element seen as investment or shareholder in
            // any relevant month.
            directInvestedQuotaInfos =
                    collectInvestmentsByPeriod(dimension, relevantMonths, investmentRefs);

            // Maps scope to (element to unit) for this dimension only; the first unit seen for an
            // element in a scope wins.
            final WMap<ConsolidationScopeRef, WMap<ConsolidationDimensionElementRef, ConsolidationUnitRef>> elementRefsToUnits = WMap.of();

            // One element may map to several units. Each unit is placed in its scope and recorded
            // in the shared mappings.
            for (ConsolidationUnitRef unitRef : investmentRefs.flatMap(dataModelAdapter::getConsolidationUnitRefs)) {
                final ConsolidationDimensionElementRef dimensionElement = dataModelAdapter
                        .getConsolidationDimensionElementRef(unitRef);

                final ConsolidationScopeRef scopeRef = dataModelAdapter.getConsolidationScope(unitRef);
                // The same element/unit pair goes both into the local per-dimension map and into
                // the shared scopeToElements map. The shared map also receives units registered
                // later in buildUnitAccountingInfo.
                elementRefsToUnits.presentReturningValue(scopeRef, WMap::of).present(dimensionElement, () -> unitRef);
                scopeMappings.scopeToElements.presentReturningValue(scopeRef, IMapBuilder::of).present(dimensionElement, () -> unitRef);
                scopeMappings.unitToElement.present(unitRef, () -> dimensionElement);
                // The default unit of a scope is asked of the adapter only on first sight of that
                // scope.
                scopeMappings.scopeToUnit.present(scopeRef, () -> dataModelAdapter.getDefaultConsolidationUnitRef(scopeRef));
            }

            // Calculate effective quotas for each scope
            for (RMap.Entry<ConsolidationScopeRef, WMap<ConsolidationDimensionElementRef, ConsolidationUnitRef>> entry : elementRefsToUnits) {
                // Maps (unit, month) to (default unit to effective quota); rebuilt for every
                // scope.
                final WMap<UnitPeriodKey, IMapBuilder<ConsolidationUnitRef, Percentage5>> effectiveQuotas = WMap.of();

                WMap<ConsolidationDimensionElementRef, ConsolidationUnitRef> dimensionsMappedToUnits = entry.value();
                // The scope's default element is the root from which the calculator derives
                // effective quotas.
                ConsolidationDimensionElementRef defaultConsolidationDimensionElementRef =
                        dataModelAdapter.getDefaultConsolidationDimensionElementRef(entry.key());

                for (MonthOfYear period : relevantMonths) {
                    // A month with no recorded investments falls back to an empty set.
                    IMap<ConsolidationDimensionElementRef, Double> quotas = new EffectiveQuotaCalculatorDoublePrecision(
                            defaultConsolidationDimensionElementRef,
                            directInvestedQuotaInfos.getOrDefault(period, WSet::of)
                    ).calculateEffectiveQuotas();

                    for (RMap.Entry<ConsolidationDimensionElementRef, Double> consolidationDimensionElementQuota : quotas) {
                        // A quota is kept only when both the element and the scope's default
                        // element have units in this scope. It becomes the quota the default unit
                        // holds in that element's unit for that month.
                        if (dimensionsMappedToUnits.containsKey(consolidationDimensionElementQuota.key())
                                && dimensionsMappedToUnits.containsKey(defaultConsolidationDimensionElementRef)) {

                            // Both dimension elements must exist: This leads to a mapping for both
                            // the default consolidation unit and the other consolidation unit defined by the entry
                            final UnitPeriodKey key = new UnitPeriodKey(
                                    dimensionsMappedToUnits.get(consolidationDimensionElementQuota.key()),
                                    period);

                            effectiveQuotas.presentReturningValue(key, IMapBuilder::of)
                                    .inject(
                                            dimensionsMappedToUnits.get(defaultConsolidationDimensionElementRef),
                                            Percentage5.of(consolidationDimensionElementQuota.value()));
                        } // else: Investment currently not mapped to a unit
                    }
                }

                // buildUnitAccountingInfo fills this with every unit it touched for this scope,
                // including the default unit.
                final WMap<ConsolidationUnitRef, ConsolidationScopeRef> registeredUnits = WMap.of();
                // The effective quotas are frozen into nested maps before they are read.
                IMap<ConsolidationUnitRef, IList<AccountingInfoChange>> units = buildUnitAccountingInfo(
                        masterData, entry.key(), relevantMonths, toNestedMap(effectiveQuotas), registeredUnits, scopeMappings,
                        dataModelAdapter);

                for (RMap.Entry<ConsolidationUnitRef, ConsolidationScopeRef> registeredUnit : registeredUnits) {
                    // A scope builder is created for the scope of every registered unit, even when
                    // that unit ends up with no accounting info.
                    final ScopeHistoryBuilder scopeHistory = scopeRefsToBuilders.presentReturningValue(
                            registeredUnit.value(), () -> new ScopeHistoryBuilder(registeredUnit.value()));

                    if (units.containsKey(registeredUnit.key())) {
                        final ConsolidationUnitHistory consolidationUnit = ConsolidationUnitHistory.of(
                                registeredUnit.key(), units.get(registeredUnit.key()));

                        // Only add a unit history if accounting info entries exist for the unit
                        scopeHistory.consolidationUnitHistories.inject(consolidationUnit.investmentRef, consolidationUnit);
                    }
                }
            }
        }

        // Each scope builder is frozen into its ConsolidationScopeHistory and keyed by scope ref.
        return scopeRefsToBuilders.mapToMapEntry(RMap.Entry::key, e -> e.value().build()).collect(IMap.collector());
    }

    /**
     * Samples every element history of the dimension at the start of each relevant month and
     * groups the results by month. investmentRefs is an output parameter that also receives every
     * shareholder seen.
     */
    private static WLinkedMap<MonthOfYear, WSet<DirectInvestment>> collectInvestmentsByPeriod(
            ConsolidationDimensionHistory dimension, ObjectIterable<MonthOfYear> relevantMonths, WSet<ConsolidationDimensionElementRef> investmentRefs) {

        // The linked map keeps months in the order of relevantMonths.
        WLinkedMap<MonthOfYear, WSet<DirectInvestment>> directInvestedQuotaInfos = WLinkedMap.of();
        for (ConsolidationDimensionElementHistory investment : dimension.consolidationDimensionElementHistories.values()) {
            investmentRefs.present(investment.investmentRef);

            for (MonthOfYear monthOfYear : relevantMonths) {
                // Every element gets a DirectInvestment in every relevant month, read at
                // START_OF_PERIOD of that month.
                final DirectQuotaInfo effectiveStateInfo = investment.directQuotaInfo(monthOfYear, Moment.START_OF_PERIOD);

                final DirectInvestment directInvestment = new DirectInvestment(investment.investmentRef, effectiveStateInfo);
                directInvestedQuotaInfos
                        .presentReturningValue(monthOfYear, WSet::of)
                        .inject(directInvestment);

                // Shareholders are added as elements so that their units get mapped too, even when
                // they never appear as an investment.
                for (ConsolidationDimensionElementRef shareholder : effectiveStateInfo.shareholders()) {
                    investmentRefs.present(shareholder);
                }
            }
        }
        return directInvestedQuotaInfos;
    }

    @NotNull
    private static IMap<ConsolidationUnitRef, IList<AccountingInfoChange>> buildUnitAccountingInfo(
            MasterData masterData,
            ConsolidationScopeRef consolidationScopeRef,
            @NotNull ObjectIterable<MonthOfYear> relevantMonths,
            IMap<UnitPeriodKey, IMap<ConsolidationUnitRef, Percentage5>> effectiveQuotas,
            WMap<ConsolidationUnitRef, ConsolidationScopeRef> registeredUnits,
            ScopeMappings scopeMappings,
            DataModelAdapter dataModelAdapter) {

        // Opening month for the default unit. This relies on relevantMonths being sorted ascending
        // and non-empty.
        final MonthOfYear startMonth = relevantMonths.first();
        // Per-unit change lists; they are sorted and compacted before return.
        final WMap<ConsolidationUnitRef, IListBuilder<AccountingInfoChange>> accountingInfoMap = WMap.of();

        // The accounting method intervals cover all consolidation areas; only those of the given
        // consolidation scope are used. For each month of such an interval the effective quotas of the
        // consolidation unit (if any) determine its accounting info.
        for (Map.Entry<ConsolidationAccountingMethodContainer, MonthOfYearInterval> containerPeriodDurationEntry :
                accountingMethodIntervals(masterData, relevantMonths).entrySet()) {

            // Rows of other scopes and rows that cannot be resolved are skipped below.
            ConsolidationAccountingMethodContainer masterDataElement = containerPeriodDurationEntry.getKey();
            final ConsolidationUnitRef consolidationUnitRef;
            final ConsolidationScopeRef scopeRef;
            try {
                consolidationUnitRef = dataModelAdapter.convertUriPath(masterDataElement.investment(), ConsolidationUnitRef::of);
                scopeRef = dataModelAdapter.convertUriPath(masterDataElement.consolidationArea(), ConsolidationScopeRef::of);
            } catch (ResourceNotFoundException e) {
                continue;
            }

            if (!Objects.equals(consolidationScopeRef, scopeRef)) {
                // Ignore completely: Not part of the consolidation scope for which the history is calculated
                continue;
            }

            // Uses the default unit cached in scopeMappings, or asks the adapter once and caches
            // the answer.
            final ConsolidationUnitRef defaultConsolidationUnitRef = scopeMappings.scopeToUnit
                    .presentReturningValue(scopeRef, () -> dataModelAdapter.getDefaultConsolidationUnitRef(scopeRef));

            // Opening entry: Default consolidation unit has 100%
            if (!registeredUnits.containsKey(defaultConsolidationUnitRef)) {
                // The first row of the scope seeds the default unit with a FULL entry at
                // startMonth. 10_000_000L is the 100% the comment above names. registeredUnits
                // starts empty for each call, so this happens once per call.
                final IMap<ConsolidationUnitRef, Percentage5> defaultConsolidationUnitEquity =
                        IMap.of(defaultConsolidationUnitRef, Percentage5.of(10_000_000L));
                accountingInfoMap.presentReturningValue(defaultConsolidationUnitRef, IListBuilder::of)
                        .inject(AccountingInfoChange.of(startMonth, Moment.START_OF_PERIOD,
                                AccountingInfo.of(AccountingMethod.FULL, defaultConsolidationUnitEquity)));
                registeredUnits.inject(defaultConsolidationUnitRef, scopeRef);

                registerUnit(scopeMappings, dataModelAdapter, scopeRef, defaultConsolidationUnitRef);
            }

            // Every resolved row of the scope registers its unit, including rows that later add no
            // change.
            registerUnit(scopeMappings, dataModelAdapter, scopeRef, consolidationUnitRef);

            // Records the unit under this scope. Rows of other scopes were skipped above, so the
            // old value is either absent or this scope; the assert checks that only when
            // assertions are enabled.
            final ConsolidationScopeRef recordedScope = registeredUnits.forceReturningOldValue(consolidationUnitRef, scopeRef);
            assert recordedScope == null || recordedScope.equals(scopeRef);

            // One change is produced for each month of the row's interval. Consecutive equal infos
            // are collapsed at the end.
            for (MonthOfYear consolidationMethodRecordingMonth : containerPeriodDurationEntry.getValue()) {
                final UnitPeriodKey key = new UnitPeriodKey(consolidationUnitRef, consolidationMethodRecordingMonth);
                final AccountingMethod accountingMethod = toAccountingMethod(masterDataElement.consolidationMethod());

                if (!effectiveQuotas.containsKey(key)) {
                    // No effective quota for the unit in this month: record the accounting method with a quota on the
                    // default consolidation unit (100% for full consolidation, zero otherwise).
                    // Neither NONE nor the default consolidation unit itself is recorded here.
                    if (!(accountingMethod == AccountingMethod.NONE)
                            && !consolidationUnitRef.equals(defaultConsolidationUnitRef)) {
                        final Percentage5 defaultPercentage = accountingMethod == AccountingMethod.FULL
                                ? Percentage5.of(10_000_000L) : Percentage5.ZERO;
                        accountingInfoMap.presentReturningValue(consolidationUnitRef, IListBuilder::of)
                                .inject(AccountingInfoChange.of(
                                        consolidationMethodRecordingMonth,
                                        toMoment(masterDataElement.intervalLimit()),
                                        AccountingInfo.of(accountingMethod, IMap.of(defaultConsolidationUnitRef, defaultPercentage))
                                ));
                    }

                    continue;
                }

                if (accountingMethod == AccountingMethod.NONE
                        && accountingInfoMap.getOrDefault(consolidationUnitRef, IListBuilder.of()).isEmpty()) {
                    // NONE is only recorded for a unit that already has entries
                    continue;
                }

                // The key is known to be present here, so the empty fallback map is never used.
                final IMap<ConsolidationUnitRef, Percentage5> consolidationUnitQuotas = effectiveQuotas.getOrDefault(key, IMap::of);

                accountingInfoMap.presentReturningValue(consolidationUnitRef, IListBuilder::of)
                        .inject(AccountingInfoChange.of(
                                consolidationMethodRecordingMonth,
                                toMoment(masterDataElement.intervalLimit()),
                                AccountingInfo.of(accountingMethod, consolidationUnitQuotas)
                        ));
            }
        }

        // Remove entries whose info equals the info of the preceding entry
        for (RMap.Entry<ConsolidationUnitRef, IListBuilder<AccountingInfoChange>> entry : accountingInfoMap) {
            IListBuilder<AccountingInfoChange> accountingInfoChanges = entry.value();
            // Sorts each unit's changes by period; the moment is not part of the sort key.
            accountingInfoChanges.sort(Comparator.comparing(change -> change.period));
            // Walks backwards and removes a change when its info equals the one before it, so each
            // run of equal infos collapses to its first change: [A, A, B, B] becomes [A, B]. Only
            // info is compared, not period or moment.
            for (int i = accountingInfoChanges.size() - 1; i > 0; i--) {
                final AccountingInfoChange current = accountingInfoChanges.get(i - 1);
                final AccountingInfoChange next = accountingInfoChanges.get(i);
                if (current.info.equals(next.info)) {
                    accountingInfoChanges.extractAt(i);
                }
            }
        }

        return toListMap(accountingInfoMap);
    }

    /**
     * Assigns each consolidation-method row the months it is in force. A row runs from its own
     * period to the month before the next row for the same area and investment; if there is no
     * such row, it runs to the last relevant month.
     */
    @NotNull
    static Map<ConsolidationAccountingMethodContainer, MonthOfYearInterval> accountingMethodIntervals(
            MasterData masterData, @NotNull ObjectIterable<MonthOfYear> relevantMonths) {
        // relevantMonths must be sorted ascending for this to be the latest month.
        final MonthOfYear endMonth = relevantMonths.reversed().first();
        List<ConsolidationAccountingMethodContainer> list = new ArrayList<>(masterData.consolidationAccountingMethods());
        // ArrayList.sort is stable, so rows with equal periods keep their master-data order.
        list.sort(Comparator.comparing(ConsolidationAccountingMethodContainer::period));

        final Map<ConsolidationAccountingMethodContainer, MonthOfYearInterval> recordingMonthToConsolidationMethods
                = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            ConsolidationAccountingMethodContainer listElement = list.get(i);

            boolean followingElementExists = false;
            // Rows are sorted, so the first match after i is the next later row of the same pair.
            // Example: FULL at 2020-01 and EQUITY at 2020-06 for one unit and area, with end month
            // 2021-12, give 2020-01..2020-05 and 2020-06..2021-12.
            for (int j = i + 1; j < list.size(); j++) {
                ConsolidationAccountingMethodContainer listElement2 = list.get(j);
                if (listElement2.consolidationArea().equals(listElement.consolidationArea())
                        && listElement2.investment().equals(listElement.investment())) {

                    recordingMonthToConsolidationMethods.put(listElement, MonthOfYearInterval.of(
                            listElement.period(), listElement2.period().previous()));
                    followingElementExists = true;
                    break;
                }
            }

            if (!followingElementExists) {
                // The last row of a pair stays in force up to the end month.
                recordingMonthToConsolidationMethods.put(listElement, MonthOfYearInterval.of(
                        listElement.period(), endMonth));
            }
        }
        // The linked map keeps sorted row order when buildUnitAccountingInfo iterates it.
        return recordingMonthToConsolidationMethods;
    }

    /**
     * Groups the expanded investment rows into one direct-quota change per investment and period,
     * holding the quotas of all shareholders of that period. It also records the dimension of each
     * resolved element in the given map.
     */
    private static IMap<ConsolidationDimensionElementRef, IList<DirectQuotaInfoChange>> buildDirectQuotas(
            Iterable<InvestmentContainer> investments,
            WMap<ConsolidationDimensionElementRef, ConsolidationDimensionRef> dimensionElementsToDimensionRef,
            DataModelAdapter dataModelAdapter) {

        // Investment element to its list of direct-quota changes.
        WMap<ConsolidationDimensionElementRef, IListBuilder<DirectQuotaInfoChange>> investmentPeriodBuilder = WMap.of();
        // (investment, period) to shareholder quotas; each entry becomes one change.
        WMap<InvestmentPeriodKey, WMap<ConsolidationDimensionElementRef, Percentage5>> investmentPeriodQuotaMapBuilder = WMap.of();
        for (InvestmentContainer investment : investments) {
            try {
                final ConsolidationDimensionElementRef investmentRef =
                        dataModelAdapter.convertUriPath(investment.investment(), ConsolidationDimensionElementRef::of);
                final ConsolidationDimensionElementRef shareholderRef =
                        dataModelAdapter.convertUriPath(investment.shareholder(), ConsolidationDimensionElementRef::of);
                // Runs inside the try after both conversions, so an element is recorded only when
                // both refs resolved.
                dimensionElementsToDimensionRef.present(investmentRef, () -> dataModelAdapter.getConsolidationDimension(investmentRef));
                dimensionElementsToDimensionRef.present(shareholderRef, () -> dataModelAdapter.getConsolidationDimension(shareholderRef));
                // Rows with the same investment and period merge into one shareholder-to-quota
                // map. expandInvestments makes sure every shareholder still holding is present in
                // that period.
                investmentPeriodQuotaMapBuilder
                        .presentReturningValue(new InvestmentPeriodKey(investmentRef, investment.period()), WMap::of)
                        .inject(shareholderRef, toPercentage(investment.shareholderQuota()));
            } catch (ResourceNotFoundException e) {
                // Investment or shareholder not found - skip
            }
        }

        // Each group becomes one change at START_OF_PERIOD of its period. It is appended to the
        // investment's list in map order, and the list is sorted below.
        for (RMap.Entry<InvestmentPeriodKey, WMap<ConsolidationDimensionElementRef, Percentage5>> entry : investmentPeriodQuotaMapBuilder) {
            // Convert the collected quotas into an immutable map
            IMap<ConsolidationDimensionElementRef, Percentage5> immutableMap = IMap.ofAll(entry.value());
            investmentPeriodBuilder.presentReturningValue(entry.key().investmentRef, IListBuilder::of)
                    .inject(DirectQuotaInfoChange.of(
                            entry.key().period, Moment.START_OF_PERIOD, DirectQuotaInfo.of(immutableMap)));
        }

        for (IListBuilder<DirectQuotaInfoChange> builder : investmentPeriodBuilder.values()) {
            builder.sort(Comparator.comparing(change -> change.period));
            // Same backward compaction as for accounting info: for consecutive periods with equal
            // quota info, only the earliest change is kept.
            for (int i = builder.size() - 1; i > 0; i--) {
                final DirectQuotaInfoChange current = builder.get(i - 1);
                final DirectQuotaInfoChange next = builder.get(i);
                if (current.info.equals(next.info)) {
                    builder.extractAt(i);
                }
            }
        }

        // Freezes each investment's change list.
        return toListMap(investmentPeriodBuilder);
    }

    /**
     * Freezes each inner builder and then the outer map; used for effective quotas and
     * scope-to-element mappings.
     */
    static <KO, KI, V> IMap<KO, IMap<KI, V>> toNestedMap(WMap<KO, IMapBuilder<KI, V>> map) {
        IMapBuilder<KO, IMap<KI, V>> resultBuilder = IMapBuilder.of();
        for (RMap.Entry<KO, IMapBuilder<KI, V>> entry : map) {
            resultBuilder.inject(entry.key(), entry.value().build());
        }
        return resultBuilder.build();
    }

    /**
     * Freezes each list builder under its key.
     */
    static <K, V> IMap<K, IList<V>> toListMap(WMap<K, IListBuilder<V>> map) {
        IMapBuilder<K, IList<V>> resultBuilder = IMapBuilder.of();
        for (RMap.Entry<K, IListBuilder<V>> entry : map) {
            resultBuilder.inject(entry.key(), entry.value().build());
        }
        return resultBuilder.build();
    }

    /**
     * Maps the row's interval limit to the moment of a change. Any other constant throws
     * IllegalStateException, and a null argument throws NullPointerException from the switch.
     */
    static Moment toMoment(PeriodIntervalLimit periodIntervalLimit) {
        switch (periodIntervalLimit) {
            case START_OF_PERIOD:
                return Moment.START_OF_PERIOD;
            case END_OF_PERIOD:
                return Moment.END_OF_PERIOD;
            default:
                throw new IllegalStateException("not a valid intervalLimit: " + periodIntervalLimit);
        }
    }

    /**
     * The internal long is passed through with no rescaling.
     */
    private static Percentage5 toPercentage(Decimal5 decimal5) {
        return Percentage5.of(decimal5.internalValue());
    }

    /**
     * Maps the master-data method to an accounting method. NOT_INCLUDED becomes NONE, which
     * buildUnitAccountingInfo records only in months with an effective quota and only for units
     * that already have changes. A null argument throws NullPointerException.
     */
    static AccountingMethod toAccountingMethod(ConsolidationMethod consolidationMethod) {
        switch (consolidationMethod) {
            case FULL_CONSOLIDATION:
                return AccountingMethod.FULL;
            case PROPORTIONAL_CONSOLIDATION:
                return AccountingMethod.PROPORTIONAL;
            case EQUITY_METHOD:
                return AccountingMethod.EQUITY;
            case NOT_INCLUDED:
                return AccountingMethod.NONE;
            default:
                throw new IllegalStateException("not a valid consolidation method: " + consolidationMethod);
        }
    }

    /**
     * Fills gaps so that every (shareholder, investment) pair has a row in every month in which
     * any investment row exists, starting from that pair's own first month. A missing month gets a
     * copy of the latest earlier row of that pair.
     */
    private static Iterable<InvestmentContainer> expandInvestments(MasterData masterData) {
        final IListBuilder<InvestmentContainer> builder = IListBuilder.of();
        final List<InvestmentContainer> investments = masterData.investments();
        if (investments.isEmpty()) {
            return IList.of();
        } else {
            // Per pair, rows sorted by month; a second row for the same pair and month replaces
            // the first.
            final WMap<ShareholderInvestmentKey, TreeMap<MonthOfYear, InvestmentContainer>> holderInvestmentMap = WMap.of();
            // All months that carry any investment row, sorted ascending.
            final TreeSet<MonthOfYear> monthOfYearTreeSet = new TreeSet<>();
            for (InvestmentContainer investment : investments) {
                final TreeMap<MonthOfYear, InvestmentContainer> investmentTreeMap =
                        holderInvestmentMap.presentReturningValue(
                                new ShareholderInvestmentKey(investment.shareholder(), investment.investment()), TreeMap::new);
                investmentTreeMap.put(investment.period(), investment);
                monthOfYearTreeSet.add(investment.period());
            }
            for (RMap.Entry<ShareholderInvestmentKey, TreeMap<MonthOfYear, InvestmentContainer>> investmentKeyEntry : holderInvestmentMap) {
                final TreeMap<MonthOfYear, InvestmentContainer> treeMap = investmentKeyEntry.value();
                // tailSet starts at the pair's first month, so floorEntry below always finds an
                // earlier row. Example: A holds X at 60% and B holds X at 40% from 2020-01, and B
                // changes to 30% at 2020-07. A then gets a copied 60% row for 2020-07, so the
                // 2020-07 group in buildDirectQuotas lists both A and B, not B alone.
                for (MonthOfYear monthOfYear : monthOfYearTreeSet.tailSet(treeMap.firstKey())) {
                    if (!treeMap.containsKey(monthOfYear)) {
                        InvestmentContainer previous = treeMap.floorEntry(monthOfYear).getValue();
                        // The copy keeps every field of the earlier row except the period.
                        builder.inject(new InvestmentContainer(PostingPeriod.valueOf(monthOfYear.year(), monthOfYear.month()),
                                previous.shareholder(), previous.investment(), previous.shareholderQuota(),
                                previous.historicalRate(), previous.transactionCurrency()));
                    } else {
                        builder.inject(treeMap.get(monthOfYear));
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Records the unit's dimension element in the shared mappings; in both maps the first value
     * wins.
     */
    private static void registerUnit(
            ScopeMappings scopeMappings, DataModelAdapter dataModelAdapter, ConsolidationScopeRef consolidationScopeRef, ConsolidationUnitRef consolidationUnitRef) {
        final ConsolidationDimensionElementRef dimensionElement = dataModelAdapter
                .getConsolidationDimensionElementRef(consolidationUnitRef);

        scopeMappings.scopeToElements.presentReturningValue(consolidationScopeRef, IMapBuilder::of)
                .present(dimensionElement, () -> consolidationUnitRef);
        scopeMappings.unitToElement.present(consolidationUnitRef, () -> dimensionElement);
    }

    /**
     * Key for effective quotas: unit plus month. equals dereferences both fields, so neither may
     * be null.
     */
    static class UnitPeriodKey {
        private final ConsolidationUnitRef unitRef;
        private final MonthOfYear period;

        public UnitPeriodKey(@NotNull ConsolidationUnitRef unitRef, @NotNull MonthOfYear period) {
            this.unitRef = unitRef;
            this.period = period;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UnitPeriodKey that = (UnitPeriodKey) o;
            return unitRef.equals(that.unitRef) &&
                    period.equals(that.period);
        }

        @Override
        public int hashCode() {
            return Objects.hash(unitRef, period);
        }
    }

    /**
     * Groups investment rows by resolved investment element and month in buildDirectQuotas.
     */
    private static class InvestmentPeriodKey {
        private final ConsolidationDimensionElementRef investmentRef;
        private final MonthOfYear period;

        public InvestmentPeriodKey(@NotNull ConsolidationDimensionElementRef investmentRef, @NotNull MonthOfYear period) {
            this.investmentRef = investmentRef;
            this.period = period;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            InvestmentPeriodKey that = (InvestmentPeriodKey) o;
            return investmentRef.equals(that.investmentRef) && period.equals(that.period);
        }

        @Override
        public int hashCode() {
            return Objects.hash(investmentRef, period);
        }
    }

    /**
     * Groups raw rows by unresolved shareholder and investment paths in expandInvestments, before
     * any adapter lookup.
     */
    private static class ShareholderInvestmentKey {
        @NotNull
        private final URIPath shareholder;
        @NotNull
        private final URIPath investment;

        public ShareholderInvestmentKey(@NotNull URIPath shareholder, @NotNull URIPath investment) {
            this.shareholder = shareholder;
            this.investment = investment;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ShareholderInvestmentKey that = (ShareholderInvestmentKey) o;
            return shareholder.equals(that.shareholder) && investment.equals(that.investment);
        }

        @Override
        public int hashCode() {
            return Objects.hash(shareholder, investment);
        }
    }

    // ==============================================================================================
    // --- Dimension history builder --------------------------------------------------------------
    // ==============================================================================================

    static class DimensionHistoryBuilder {
        /**
         * Collects the element histories of one dimension, keyed by investment ref.
         */
        private final ConsolidationDimensionRef dimensionRef;
        private final WMap<ConsolidationDimensionElementRef, ConsolidationDimensionElementHistory> elementHistories = WMap.of();

        private DimensionHistoryBuilder(ConsolidationDimensionRef dimensionRef) {
            this.dimensionRef = dimensionRef;
        }

        /**
         * Hands the collected histories to IMap.ofAll to form the dimension history.
         */
        private ConsolidationDimensionHistory build() {
            return new ConsolidationDimensionHistory(dimensionRef, IMap.ofAll(elementHistories));
        }
    }

    // ==============================================================================================
    // --- Scope history builder ------------------------------------------------------------------
    // ==============================================================================================

    static final class ScopeMappings {
        /**
         * Map of scopes to their default units
         */
        private final IMapBuilder<ConsolidationScopeRef, ConsolidationUnitRef> scopeToUnit = IMapBuilder.of();
        /**
         * Map of units to elements
         */
        private final IMapBuilder<ConsolidationUnitRef, ConsolidationDimensionElementRef> unitToElement = IMapBuilder.of();
        /**
         * Map of scopes and their assigned element/unit mapping
         */
        private final WMap<ConsolidationScopeRef, IMapBuilder<ConsolidationDimensionElementRef, ConsolidationUnitRef>> scopeToElements = WMap.of();
    }

    /**
     * Collects the unit histories of one scope; shared across all dimensions that reach the scope.
     */
    static class ScopeHistoryBuilder {
        public final ConsolidationScopeRef consolidationScopeRef;
        public final WMap<ConsolidationUnitRef, ConsolidationUnitHistory> consolidationUnitHistories = WMap.of();

        ScopeHistoryBuilder(ConsolidationScopeRef consolidationScopeRef) {
            this.consolidationScopeRef = consolidationScopeRef;
        }

        ConsolidationScopeHistory build() {
            return new ConsolidationScopeHistory(consolidationScopeRef, IMap.ofAll(consolidationUnitHistories));
        }
    }

    /**
     * Callback through which every data-model lookup goes. Each convertUriPath call in this class
     * catches ResourceNotFoundException and skips the affected entry.
     */
    public interface DataModelAdapter {
        <R extends Ref> R convertUriPath(URIPath reference, Function<Long, R> mapper) throws ResourceNotFoundException;

        <R extends Ref> URIPath convertRef(R reference);

        /**
         * Used for every resolved investment and shareholder element to group them by dimension.
         */
        ConsolidationDimensionRef getConsolidationDimension(ConsolidationDimensionElementRef ref);

        /**
         * Decides which scope a unit reached from an element belongs to.
         */
        ConsolidationScopeRef getConsolidationScope(ConsolidationUnitRef ref);

        /**
         * Root element for the effective-quota calculation of a scope.
         */
        ConsolidationDimensionElementRef getDefaultConsolidationDimensionElementRef(ConsolidationScopeRef ref);

        /**
         * In each scope's accounting info, this unit is seeded with FULL 100% at the first
         * relevant month.
         */
        ConsolidationUnitRef getDefaultConsolidationUnitRef(ConsolidationScopeRef ref);

        /**
         * Used to record each unit's element in the mappings.
         */
        ConsolidationDimensionElementRef getConsolidationDimensionElementRef(ConsolidationUnitRef ref);

        /**
         * May return several units for one element; each of them is mapped.
         */
        ObjectIterable<ConsolidationUnitRef> getConsolidationUnitRefs(ConsolidationDimensionElementRef dimensionElement);

        /**
         * Accounts an item expands to when building rate keys.
         */
        ObjectIterable<AccountRef> getAccounts(ItemRef itemRef);

        /**
         * Decides whether a category id becomes an AccountRef or an ItemRef.
         */
        boolean isAccount(long categoryId);

        Data<?> getName(long id);
    }
}

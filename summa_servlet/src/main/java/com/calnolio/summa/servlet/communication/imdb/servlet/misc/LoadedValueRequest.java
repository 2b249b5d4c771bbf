/*
 * Resolves the URI paths in a ValueRequest to model objects once, in the constructor. It keeps
 * them together with values derived from them: the ledger roots to query, the query transaction
 * types, month lists for the requested period range, and lookups from financial value holders to
 * display currencies and from financial areas to holders. A path that does not resolve to the
 * required kind of object, or a statistic ledger path that is not a statistic book, ends
 * construction with an exception. The package-private hasAccessPermissions and
 * validatePeriodsAndAccount then check the resolved objects. Collection getters mostly return
 * unmodifiable views.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.ValidationUtil;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Userobject that reads {@link ValueRequest} to check and resolve all gained IDs to link them with Objects. Also does
 * some checking and calculating.
 */
public class LoadedValueRequest {

    /**
     * Holds the roots of all non-statistic workspace ledgers plus the roots of the statistic
     * ledgers named in the request. Because it is a Set, a root reached both ways is kept once.
     */
    @NotNull
    private final Set<LedgerPosition> ledgerRootPositions;
    @NotNull
    private final Set<ValuationLevel> valuationLevels;
    @NotNull
    private final TimeLevel timeLevel;
    @NotNull
    private final BookableAccount balancingDifferenceAccount;
    @NotNull
    private final Set<ValueRequestQueryTransactionType> queryTransactionTypes;
    /**
     * Holds the months from periodFrom to periodTo, as computed by
     * LisaTimeLegacyUtil.calcMonthsBetweenPeriods.
     */
    @NotNull
    private final List<Month> monthsBetweenPeriods;
    /**
     * A subList view of monthsBetweenPeriods without its first month, or an empty list when there
     * is at most one month.
     */
    @NotNull
    private final List<Month> monthsFromSecondMonthToEndMonth;
    /**
     * A one-element immutable list holding the month of periodFrom.
     */
    @NotNull
    private final List<Month> startMonth;
    @NotNull
    private final Map<FinancialValueHolder, Set<DisplayCurrency>> financialValueHolderToDisplayCurrenciesMap;
    @NotNull
    private final Map<FinancialArea, Set<FinancialValueHolder>> financialAreaToFinancialValueHoldersMap;
    /**
     * Read by computeQueryTransactionTypes, so it must be assigned before that call in the
     * constructor.
     */
    @NotNull
    private final Boolean includedForTheFirstTime;
    @NotNull
    private final PostingPeriod periodFrom;
    @NotNull
    private final PostingPeriod periodTo;
    @NotNull
    private final URIPath queryTransactionTypeOfFirstInclusion;

    LoadedValueRequest(@NotNull ValueRequest request) {
        // Workspace ledgers marked as statistic books are dropped. Statistic ledgers enter only
        // through the request's list, after NIL paths are filtered out and getStatisticLedger has
        // checked each one.
        List<AbstractLedger> allLedgers = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(AbstractLedger.class);
        // ledger and ValuationLevels specific stuff

        // Don't consider statistical ledgers from workspaces.
        this.ledgerRootPositions = allLedgers.stream().map(AbstractLedger::getRoot).filter(pos -> {
            try {
                return !pos.isStatisticBook();
            } catch (IllegalArgumentException e) {
                throw passThroughIllegalArgumentException(e);
            }
        }).collect(Collectors.toSet());
        this.ledgerRootPositions.addAll(request.getStatisticLedgers()
                .stream()
                .filter(uriPath -> {
                    try {
                        return !uriPath.isNIL();
                    } catch (IllegalArgumentException e) {
                        throw passThroughIllegalArgumentException(e);
                    }
                })
                .map(this::getStatisticLedger)
                .map(ledger -> ledger.getRoot())
                .collect(Collectors.toSet()));
        // Each path is resolved through IdentifiableUtil.getIdentifiable with the expected class.
        this.timeLevel = IdentifiableUtil.getIdentifiable(TimeLevel.class, request.getDataLevel());
        this.valuationLevels = request.getAdjustmentLevels()
                .stream()
                .map(vlPath -> (ValuationLevel) IdentifiableUtil.getIdentifiable(ValuationLevel.class, vlPath))
                .collect(Collectors.toSet());
        this.includedForTheFirstTime = request.isIncludedForTheFirstTime();
        this.queryTransactionTypeOfFirstInclusion = request.getQueryTransactionTypeOfFirstInclusion();
        // Must follow the two assignments above, because computeQueryTransactionTypes reads
        // includedForTheFirstTime and queryTransactionTypeOfFirstInclusion. An unassigned Boolean
        // there would fail when unboxed.
        this.queryTransactionTypes = computeQueryTransactionTypes();
        this.balancingDifferenceAccount = IdentifiableUtil.getIdentifiable(BookableAccount.class, request.getBalancingDifferenceAccount());
        this.periodFrom = request.getPeriodFrom();
        this.periodTo = request.getPeriodTo();
        // The period-in-year number of periodFrom is used as the month, e.g. period 3 of a year
        // gives month 3 of that year.
        this.startMonth = List.of(Month.create(this.periodFrom.getYear(), this.periodFrom.getPeriodInYear()));
        this.monthsBetweenPeriods = LisaTimeLegacyUtil.calcMonthsBetweenPeriods(periodFrom, periodTo);
        // Example: a range of three months M1, M2, M3 gives [M2, M3], while a one-month range
        // gives an empty list.
        if (this.monthsBetweenPeriods.size() > 1) {
            this.monthsFromSecondMonthToEndMonth = this.monthsBetweenPeriods.subList(1, this.monthsBetweenPeriods.size());
        } else {
            this.monthsFromSecondMonthToEndMonth = List.of();
        }
        this.financialValueHolderToDisplayCurrenciesMap = new HashMap<>();
        this.financialAreaToFinancialValueHoldersMap = new HashMap<>();
        // Each request entry maps an organisation element path to the display currency paths
        // wanted for it.
        for (Map.Entry<URIPath, Set<URIPath>> organisationElementCurrency : request.getOrganisationElementCurrencyMap().entrySet()) {
            URIPath organisationElementPath = organisationElementCurrency.getKey();
            OrganisationElement organisationElement = IdentifiableUtil.getIdentifiable(OrganisationElement.class, organisationElementPath);
            try {
                // Every organisation element in the request must be a FinancialValueHolder; the
                // exception message names its path.
                if (!(organisationElement instanceof FinancialValueHolder)) {
                    throw new IllegalArgumentException("OrganisationElement with URI path [" + organisationElement.getPath().stringValue() + "] is not a FinancialValueHolder!");
                }
            } catch (IllegalArgumentException e) {
                throw passThroughIllegalArgumentException(e);
            }
            FinancialValueHolder financialValueHolder = (FinancialValueHolder) organisationElement;
            // putIfAbsent gives each holder an entry even if all its currencies are skipped. The
            // holder therefore still appears in the key set that hasAccessPermissions checks.
            this.financialValueHolderToDisplayCurrenciesMap.putIfAbsent(financialValueHolder, new HashSet<>());
            for (URIPath currencyPath : organisationElementCurrency.getValue()) {
                // Null or NIL currency paths resolve to null and are skipped.
                DisplayCurrency displayCurrency = resolveDisplayCurrency(currencyPath);
                try {
                    if (displayCurrency == null) {
                        continue;
                    }
                } catch (IllegalArgumentException e) {
                    throw passThroughIllegalArgumentException(e);
                }
                this.financialValueHolderToDisplayCurrenciesMap.get(financialValueHolder).add(displayCurrency);
            }
            // A holder is added under every financial area the OrganisationElementManager reports
            // as relevant to it, so one holder can appear under several areas.
            Set<FinancialArea> relevantFinancialAreas = OrganisationElementManager.getCurrent().getRelevantFinancialAreas(financialValueHolder);
            for (FinancialArea financialArea : relevantFinancialAreas) {
                this.financialAreaToFinancialValueHoldersMap.computeIfAbsent(financialArea, fa -> new HashSet<>())
                        .add(financialValueHolder);
            }
        }
    }

    @NotNull
    public Set<ValueRequestQueryTransactionType> getQueryTransactionTypes() {
        return Collections.unmodifiableSet(queryTransactionTypes);
    }

    @NotNull
    public List<Month> getMonthsBetweenPeriods() {
        return Collections.unmodifiableList(monthsBetweenPeriods);
    }

    @NotNull
    public List<Month> getMonthsFromSecondMonthToEndMonth() {
        // Returned as stored, without the unmodifiable wrapper most collection getters here use.
        return this.monthsFromSecondMonthToEndMonth;
    }

    @NotNull
    public List<Month> getStartMonth() {
        // Also returned as stored; it was created by List.of and cannot be changed.
        return startMonth;
    }

    @NotNull
    public Set<ValuationLevel> getValuationLevels() {
        return Collections.unmodifiableSet(valuationLevels);
    }

    @NotNull
    public PostingPeriod getPeriodFrom() {
        return periodFrom;
    }

    @NotNull
    public PostingPeriod getPeriodTo() {
        return periodTo;
    }

    @NotNull
    public Map<FinancialValueHolder, Set<DisplayCurrency>> getFinancialValueHolderToDisplayCurrenciesMap() {
        return Collections.unmodifiableMap(financialValueHolderToDisplayCurrenciesMap);
    }

    @NotNull
    public Map<FinancialArea, Set<FinancialValueHolder>> getFinancialAreaToFinancialValueHoldersMap() {
        return Collections.unmodifiableMap(financialAreaToFinancialValueHoldersMap);
    }

    @NotNull
    public TimeLevel getTimeLevel() {
        return timeLevel;
    }

    @NotNull
    public BookableAccount getBalancingDifferenceAccount() {
        return balancingDifferenceAccount;
    }

    /**
     * Returns all root positions of relevant ledgers for the value request.
     */
    @NotNull
    public Set<LedgerPosition> getAllRootPositionsOfRelevantLedgers() {
        return Collections.unmodifiableSet(ledgerRootPositions);
    }

    /**
     * The non-short-circuit & and &= make every permission check run even after one has failed,
     * and the result is true only when all pass. It checks the time level, the section of the
     * balancing difference account's position model, each valuation level, each ledger root's
     * position model and each financial value holder, including holders without currencies. Empty
     * sets add no checks.
     */
    boolean hasAccessPermissions() {
        boolean canAccess = SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), false))
                & SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(balancingDifferenceAccount.getPositionModel().getObjectID()));
        for (ValuationLevel valuationLevel : valuationLevels) {
            canAccess &= SecurityManager.current().hasPermission(valuationLevel.createPermission(false));
        }
        for (LedgerPosition ledgerRootPosition : ledgerRootPositions) {
            canAccess &= SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(ledgerRootPosition.getPositionModel().getObjectID()));
        }
        for (FinancialValueHolder financialValueHolder : this.financialValueHolderToDisplayCurrenciesMap.keySet()) {
            canAccess &= SecurityManager.current().hasPermission(SummaPermissions.createOrganizationElementAccessPermission(financialValueHolder.getObjectID(), false));
        }
        return canAccess;
    }

    /**
     * Checks, in this order, that the balancing difference account is not of DebitCreditType.NONE,
     * that periodFrom is not after periodTo, and that the range lies within the time level's
     * usable month range.
     */
    void validatePeriodsAndAccount() {
        {
            try {
                if (getBalancingDifferenceAccount().getDebitCreditType() == DebitCreditType.NONE) {
                    throw new IllegalArgumentException("BalancingDifferenceAccount must be either Debit or Credit Type");
                }
            } catch (IllegalArgumentException e) {
                throw passThroughIllegalArgumentException(e);
            }
            ValidationUtil.requirePostingPeriodBeforeOrEqual(periodFrom, periodTo, "PeriodFrom is not allowed to be after PeriodTo!");
            // The first and last usable months of the time level become posting periods with the
            // same year and month, so they can be compared with the request periods.
            final Month startMinPeriod = timeLevel.getUsableMonthRange().getFirstMonth();
            final PostingPeriod firstAllowedFromPeriod = PostingPeriod.valueOf(startMinPeriod.getYear(), startMinPeriod.getMonthOfYear());
            final Month startMaxPeriod = timeLevel.getUsableMonthRange().getLastMonth();
            final PostingPeriod lastAllowedFromPeriod = PostingPeriod.valueOf(startMaxPeriod.getYear(), startMaxPeriod.getMonthOfYear());
            // Example: if the usable range starts at month 4 of a year and periodFrom is month 2
            // of that year, this check fails. periodTo is bounded by the last usable month in the
            // same way.
            ValidationUtil.requirePostingPeriodBeforeOrEqual(firstAllowedFromPeriod, periodFrom, "PeriodFrom is not allowed to be before the first month " +
                    "of the TimeLevel of the value request.");
            ValidationUtil.requirePostingPeriodBeforeOrEqual(periodTo, lastAllowedFromPeriod, "PeriodTo is not allowed to be after the " +
                    "last month of the TimeLevel of the value request.");

        }
    }

    /**
     * Used only for the request's statistic ledger paths. Throws IllegalArgumentException when the
     * resolved GeneralLedger is not a statistic book.
     */
    private GeneralLedger getStatisticLedger(URIPath path) throws IllegalArgumentException {
        GeneralLedger generalLedger =
                IdentifiableUtil.getIdentifiable(GeneralLedger.class, path);

        try {
            if (!generalLedger.isStatisticBook()) {
                throw new IllegalArgumentException("Parameter 'statisticLedger' must be of type statistic ledger!");
            }
        } catch (IllegalArgumentException e) {
            throw passThroughIllegalArgumentException(e);
        }
        return generalLedger;
    }

    /**
     * Treats both null and URIPath.NIL as no currency and returns null for them, so the
     * constructor can skip them.
     */
    @Nullable
    private DisplayCurrency resolveDisplayCurrency(@Nullable URIPath displayCurrency) {
        try {
            if (displayCurrency == null || displayCurrency.equals(URIPath.NIL)) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw passThroughIllegalArgumentException(e);
        }
        return IdentifiableUtil.getIdentifiable(DisplayCurrency.class, displayCurrency);
    }

    /**
     * Without first inclusion the only type is DELTA_ALL_MONTHS. With first inclusion, the
     * transaction type of the first inclusion decides: ID 1512 gives SALDO_START and
     * DELTA_ALL_MONTHS, 1514 gives SALDO_END and DELTA_FROM_2ND_MONTH, and any other type throws
     * IllegalArgumentException naming the path.
     */
    @NotNull
    private Set<ValueRequestQueryTransactionType> computeQueryTransactionTypes() {
        Set<ValueRequestQueryTransactionType> queryTransactionTypes = new HashSet<>();
        if (this.includedForTheFirstTime) {
            TransactionType typeOfFirstInclusion = IdentifiableUtil.getIdentifiable(TransactionType.class, this.queryTransactionTypeOfFirstInclusion);
            // 1512 and 1514 are the object IDs of the fixed transaction types for start and end saldo
            try {
                if (typeOfFirstInclusion.getObjectID() == 1512L) {
                    queryTransactionTypes.add(ValueRequestQueryTransactionType.SALDO_START);
                    queryTransactionTypes.add(ValueRequestQueryTransactionType.DELTA_ALL_MONTHS);
                    return queryTransactionTypes;
                }
            } catch (IllegalArgumentException e) {
                throw passThroughIllegalArgumentException(e);
            }

            try {
                if (typeOfFirstInclusion.getObjectID() == 1514L) {
                    queryTransactionTypes.add(ValueRequestQueryTransactionType.SALDO_END);
                    queryTransactionTypes.add(ValueRequestQueryTransactionType.DELTA_FROM_2ND_MONTH);
                    return queryTransactionTypes;
                }
            } catch (IllegalArgumentException e) {
                throw passThroughIllegalArgumentException(e);
            }

            throw new IllegalArgumentException("unknown type: " + queryTransactionTypeOfFirstInclusion);
        } else {
            queryTransactionTypes.add(ValueRequestQueryTransactionType.DELTA_ALL_MONTHS);
            return queryTransactionTypes;
        }
    }

    /**
     * Returns its argument unchanged so that a catch block can rethrow it with throw.
     */
    private static IllegalArgumentException passThroughIllegalArgumentException(IllegalArgumentException e) {
        return e;
    }
}

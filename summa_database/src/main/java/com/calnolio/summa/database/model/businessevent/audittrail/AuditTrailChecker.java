package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * This class caches initially the setup of given {@link BusinessEventAuditTrail}s and offers an easy way to check allowances or forbiddance of audit trails.
 * <p>
 * Methods that check if there exists an audit trail that allows a given {@link ValuationLevelDelta} or month should be used when checking audit trails without regarding selected
 * values for {@link ValuationLevelDelta} and months. If selected values are present {@link #isPermittedByAuditTrails} must be used.
 *
 * @param <T> {@link FinancialArea} subclass which is used for caching.
 */
public final class AuditTrailChecker<T extends FinancialArea> {

    /**
     * Keys are fixed in the constructor. Looking up a value that was not passed in yields null,
     * and the checking methods then throw NullPointerException.
     */
    private final Map<ValuationLevelDelta, Set<BusinessEventAuditTrail>> deltaToTrails;
    private final Map<Month, Set<BusinessEventAuditTrail>> monthToTrails;
    private final Map<T, Set<BusinessEventAuditTrail>> areaToTrails;

    /**
     * Initializes a new {@link AuditTrailChecker} object that is used for checking audit trails.
     *
     * @param timeLevel TimeLevel to retrieve the audit trails from.
     * @param allValuationLevelDeltas All {@link ValuationLevelDelta}s for the given {@link TimeLevel}.
     * @param allMonths All months to check for audit trails.
     * @param allFinancialAreas All {@link FinancialArea}s to check for audit trails.
     */
    public AuditTrailChecker(TimeLevel timeLevel, Set<ValuationLevelDelta> allValuationLevelDeltas, Set<Month> allMonths, Set<T> allFinancialAreas) {
        // Each key gets its own empty set. A key whose set stays empty is one that no audit trail
        // permits.
        deltaToTrails = allValuationLevelDeltas.stream().collect(Collectors.toMap(Function.identity(), valuationLevelDelta -> new HashSet<>()));
        monthToTrails = allMonths.stream().collect(Collectors.toMap(Function.identity(), month -> new HashSet<>()));
        areaToTrails = allFinancialAreas.stream().collect(Collectors.toMap(Function.identity(), financialArea -> new HashSet<>()));

        // Each trail is indexed on every dimension independently. A trail counts for a combination
        // only if it appears in every matching set.
        for (BusinessEventAuditTrail businessEventAuditTrail : loadAuditTrails(timeLevel)) {
            indexByValuationLevelDelta(businessEventAuditTrail);
            indexByMonth(businessEventAuditTrail);
            indexByFinancialArea(businessEventAuditTrail);
        }
    }

    /**
     * Checks if there is a {@link ValuationLevelDelta} for which no audit trail exists, e.g. no {@link ValuationLevelDelta} is allowed.
     *
     * @return {@code true} if at least one {@link ValuationLevelDelta} has no audit trail, otherwise {@code false}
     */
    public boolean existsAtLeastOneValuationLevelDeltaWithoutAuditTrailPermission() {
        return hasEmptyEntry(deltaToTrails);
    }

    /**
     * Checks if there is a month for which no audit trail exists, e.g. no month is allowed.
     *
     * @return {@code true} if at least one month has no audit trail, otherwise {@code false}
     */
    public boolean existsAtLeastOneMonthWithoutAuditTrailPermission() {
        return hasEmptyEntry(monthToTrails);
    }

    /**
     * Returns all {@link FinancialArea}s for which no audit trail exists, e.g. no {@link FinancialArea} is allowed.
     * <p>
     * Can be used to show a message which exactly includes all invalid {@link FinancialArea}s.
     *
     * @return an empty set if audit trails are used for all {@link FinancialArea}s, otherwise a set of all {@link FinancialArea}s without an audit trail
     */
    public Set<T> getAllFinancialAreasWithoutAuditTrailPermission() {
        return areaToTrails.entrySet().stream()
                .filter(entry -> entry.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Checks if there is <b>at least one</b> audit trail for a given ({@link ValuationLevelDelta}, {@link Month}) pair.
     * <p>
     * Should be used when checking audit trails without regarding selected values for {@link ValuationLevelDelta} and months.
     * <p>
     * In case of checking selected values use {@link #isPermittedByAuditTrails} instead.
     *
     * @param valuationLevelDelta Given {@link ValuationLevelDelta}.
     * @param month Given month.
     * @return {@code true}, if there exists an audit trail that allows the {@link ValuationLevelDelta} and given month.
     */
    public boolean existsAtLeastOneAuditTrail(@NotNull ValuationLevelDelta valuationLevelDelta, @NotNull Month month) {
        Set<BusinessEventAuditTrail> auditTrailsForDelta = deltaToTrails.get(valuationLevelDelta);
        Set<BusinessEventAuditTrail> auditTrailsForMonth = monthToTrails.get(month);

        Set<BusinessEventAuditTrail> auditTrailsForDeltaAndMonth = new HashSet<>(auditTrailsForDelta);
        // Intersecting requires one trail to cover both values. For example, trail A covers delta
        // D and only January, and trail B covers only February. Then (D, February) is false,
        // although D and February each have a trail.
        auditTrailsForDeltaAndMonth.retainAll(auditTrailsForMonth);

        return !auditTrailsForDeltaAndMonth.isEmpty();
    }

    /**
     * Checks if the given ({@link ValuationLevelDelta}, {@link Month}, {@link FinancialArea}) triple is allowed by the checker.
     * <p>
     * Should be used when checking audit trails by regarding selected values for {@link ValuationLevelDelta}s, months and {@link FinancialArea}s. In case of checking
     * audit trails without regarding selected values use {@link #existsAtLeastOneAuditTrail} instead.
     *
     * @param valuationLevelDelta {@link ValuationLevelDelta} to check for permission.
     * @param month Month to check for permission.
     * @param financialArea FinancialArea to check for permission.
     * @return {@code true}, if such a {@link ValuationLevelDelta} is allowed by an audit trail for given parameters, {@code false} otherwise.
     */
    public boolean isPermittedByAuditTrails(ValuationLevelDelta valuationLevelDelta, Month month, T financialArea) {
        Set<BusinessEventAuditTrail> auditTrailsForDelta = deltaToTrails.get(valuationLevelDelta);
        Set<BusinessEventAuditTrail> auditTrailsForMonth = monthToTrails.get(month);
        Set<BusinessEventAuditTrail> auditTrailsForArea = areaToTrails.get(financialArea);

        // all possible AuditTrails
        Set<BusinessEventAuditTrail> auditTrails = new HashSet<>(auditTrailsForDelta);
        auditTrails.retainAll(auditTrailsForMonth);
        auditTrails.retainAll(auditTrailsForArea);

        for (BusinessEventAuditTrail auditTrail : auditTrails) {
            // The indexes only narrow the candidates. The final answer comes from authorizes for
            // this area and month pair.
            if (auditTrail.authorizes(financialArea, month)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasEmptyEntry(Map<?, Set<BusinessEventAuditTrail>> map) {
        // For an empty map this returns false, so no keys means no missing permission is reported.
        return map.values().stream().anyMatch(Set::isEmpty);
    }

    private Set<BusinessEventAuditTrail> loadAuditTrails(TimeLevel timeLevel) {
        AuditTrailFolder auditTrailFolder = SummaRoot.current().getAuditTrailManager().getAuditTrailRootFolder(timeLevel);
        auditTrailFolder.getTreeIterator();
        // Only BusinessEventAuditTrail elements are kept; folders and other tree elements are
        // skipped.
        IteratorUtil.FilterIterator<SearchElement> filterIterator = new IteratorUtil.FilterIterator<SearchElement>(auditTrailFolder.getTreeIterator()) {
            @Override
            public boolean accept(SearchElement searchElement) {
                return searchElement instanceof BusinessEventAuditTrail;
            }
        };
        // Collecting into a set means each trail is indexed once, even if the iterator yields it
        // more than once.
        return IteratorUtil.buildSet(new IteratorUtil.UnwrapIterator<BusinessEventAuditTrail, SearchElement>(filterIterator) {
            @Override
            public BusinessEventAuditTrail unwrap(SearchElement searchElement) {
                return (BusinessEventAuditTrail) searchElement;
            }
        });
    }

    private void indexByFinancialArea(BusinessEventAuditTrail businessEventAuditTrail) {
        // Trails marked for all areas skip the area list and are added to every known area.
        boolean allAreas = businessEventAuditTrail.isUsedForAllFinancialAreas();
        Consumer<FinancialArea> indexToAreaMap = financialArea -> areaToTrails.get(financialArea).add(businessEventAuditTrail);
        if (allAreas) {
            areaToTrails.keySet().forEach(indexToAreaMap);
        } else {
            areaToTrails.keySet().stream()
                    .filter(area -> containsArea(businessEventAuditTrail.financialAreaIterator(), area))
                    .forEach(indexToAreaMap);
        }
    }

    /**
     * Consumes the iterator up to the first match, or fully if there is none.
     */
    private boolean containsArea(Iterator<FinancialArea> areaIterator, @NotNull FinancialArea area) {
        while (areaIterator.hasNext()) {
            FinancialArea next = areaIterator.next();
            if (next.equals(area)) {
                return true;
            }
        }
        return false;
    }

    private void indexByMonth(BusinessEventAuditTrail businessEventAuditTrail) {
        // Months have no all-months shortcut; each known month is asked individually.
        monthToTrails.keySet().stream()
                .filter(businessEventAuditTrail::isMonthAuthorized)
                .forEach(month -> monthToTrails.get(month).add(businessEventAuditTrail));
    }

    private void indexByValuationLevelDelta(BusinessEventAuditTrail businessEventAuditTrail) {
        boolean allDeltas = businessEventAuditTrail.isUsedForAllValuationLevelDeltas();
        Consumer<ValuationLevelDelta> indexToDeltaMap = valuationLevelDelta -> deltaToTrails.get(valuationLevelDelta).add(businessEventAuditTrail);
        if (allDeltas) {
            deltaToTrails.keySet().forEach(indexToDeltaMap);
        } else {
            // Deltas not among the checker's keys are ignored. contains is a linear list scan per
            // key.
            List<ValuationLevelDelta> relatedValuationLevelDeltas = businessEventAuditTrail.getRelatedValuationLevelDeltas();
            deltaToTrails.keySet().stream()
                    .filter(relatedValuationLevelDeltas::contains)
                    .forEach(indexToDeltaMap);
        }
    }
}

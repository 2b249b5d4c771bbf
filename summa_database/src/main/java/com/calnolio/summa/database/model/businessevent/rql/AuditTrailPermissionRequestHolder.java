/*
 * Collects valuation level delta, month and consolidation area triples for audit trail permission
 * checks and indexes them in two ways. The first is a pair of flat sets holding all months and all
 * areas. The second is a nested map from delta to month to areas. AuditTrailRQLService fills the
 * holder through addRequest, builds a checker from the flat sets and then walks every delta/month
 * pair of the nested map.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A container used to hold various information (months, areas, VLDs) for performing audit trail permission checks.
 */
final class AuditTrailPermissionRequestHolder {
	private final Set<Month> months;
	private final Set<ConsolidationArea> areas;
	/**
	 * Nested index keyed by delta, then month; each inner map and set is created on the first
	 * addRequest that reaches it, so no inner map or set is ever empty.
	 */
	private final Map<ValuationLevelDelta, Map<Month, Set<ConsolidationArea>>> rqlStructure;

	AuditTrailPermissionRequestHolder() {
		months = new HashSet<>();
		areas = new HashSet<>();
		rqlStructure = new HashMap<>();
	}

	void addRequest(@NotNull ValuationLevelDelta delta,
	                @NotNull Month month,
	                @NotNull ConsolidationArea area) {
		// Adding the same triple twice changes nothing, since each level is a set or a map key.
		areas.add(area);
		months.add(month);
		Map<Month, Set<ConsolidationArea>> areaMap = rqlStructure.get(delta);
		if (areaMap == null) {
			areaMap = new HashMap<>();
			rqlStructure.put(delta, areaMap);
		}
		Set<ConsolidationArea> areaSet = areaMap.get(month);
		if (areaSet == null) {
			areaSet = new HashSet<>();
			areaMap.put(month, areaSet);
		}
		areaSet.add(area);
	}

	@NotNull
	Set<ValuationLevelDelta> getDeltas() {
		return Collections.unmodifiableSet(rqlStructure.keySet());
	}

	@NotNull
	Set<ConsolidationArea> getAreas() {
		return Collections.unmodifiableSet(areas);
	}

	@NotNull
	Set<ConsolidationArea> getAreasFor(@NotNull ValuationLevelDelta delta, @NotNull Month month) {
		// Both lookups expect the pair to have been added; callers take the delta from getDeltas
		// and the month from getMonthsFor(delta), so each inner get finds an entry.
		return Collections.unmodifiableSet(rqlStructure.get(delta).get(month));
	}

	@NotNull
	Set<Month> getMonths() {
		return Collections.unmodifiableSet(months);
	}

	@NotNull
	Set<Month> getMonthsFor(@NotNull ValuationLevelDelta delta) {
		return Collections.unmodifiableSet(rqlStructure.get(delta).keySet());
	}
}

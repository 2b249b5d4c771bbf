/*
 * Answers an execute request with the consolidation areas that lack audit trail permission, given
 * a consolidated statement's assistant node and a set of valuation level deltas.
 * collectConsolidationAreas runs two passes that add to one result set. addUnpermittedAreas checks
 * every area, month and delta of the statement itself, read lazily from an
 * AuditTrailRQLServiceDataProvider. addAreasFromSlaves checks only the combinations recorded in
 * booking entries of business events held by the node's slaves. Both passes build an
 * AuditTrailChecker and query it for financial areas, for each delta/month pair and for each area.
 * The validator throws to abort the request when a node, time level or area does not fit.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.model.businessevent.AuditTrailCheckableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventHolder;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailChecker;
import com.calnolio.summa.database.model.businessevent.rql._message._AuditTrailRQLService;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.PersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;

import org.jetbrains.annotations.NotNull;

/**
 * RQL service for providing the set of {@link ConsolidationArea}s that miss audit trails.
 */
public enum AuditTrailRQLService implements PersistentResource {
	/**
	 * Single instance of this resource.
	 */
	INSTANCE;

	// =================================================================================================================
	// External

	private final URIPathSegment pathSegment = URIPathSegment.valueOf("OUP");

	@Override
	public Resource getParentResource() {
		return ModelRoot.current();
	}

	@Override
	public URIPathSegment getPathSegment() {
		return pathSegment;
	}

	// =================================================================================================================
	// Methods

	@Execute
	public void execute(_AuditTrailRQLService.ExecuteRequest request,
	                    _AuditTrailRQLService.ExecuteResponse response) throws ResourceException {
		// The request's assistant and delta items are unwrapped with getCastedInstance, and
		// duplicate deltas collapse in the set.
		ScriptProgramNode statementNode = request.getConsolidatedAssistant().getCastedInstance();
		Set<ValuationLevelDelta> deltas = IteratorUtil.buildStream(request.getValuationLevelDeltaSetIterator())
				.map(Castable::getCastedInstance).collect(Collectors.toSet());
		response.setConsolidationAreaSetIterator(collectConsolidationAreas(statementNode, deltas).iterator());
		response.fillRowData();
	}

	@NotNull
	Set<ConsolidationArea> collectConsolidationAreas(@NotNull ScriptProgramNode consolidatedStatementNode,
	                                                 @NotNull Set<ValuationLevelDelta> deltas) {
		// Shared by both passes; because it is a set, an area found by both passes is reported
		// once.
		Set<ConsolidationArea> result = new HashSet<>();
		AuditTrailRQLServiceDataProvider dataProvider =
				new AuditTrailRQLServiceDataProvider(consolidatedStatementNode, deltas);

		addUnpermittedAreas(result, dataProvider);
		addAreasFromSlaves(result, dataProvider);

		return result;
	}

	private void addUnpermittedAreas(Set<ConsolidationArea> result,
	                                 AuditTrailRQLServiceDataProvider dataProvider) {
		TimeLevel timeLevel = dataProvider.getTimeLevel();
		Set<Month> months = dataProvider.getMonths();
		Set<ConsolidationArea> areas = dataProvider.getAreas();
		Set<ValuationLevelDelta> deltas = dataProvider.getDeltas();
		AuditTrailChecker checker = new AuditTrailChecker<>(
				timeLevel,
				deltas,
				months,
				areas);
		// If any delta or month of the statement lacks permission, every area of the statement is
		// reported and no finer check runs.
		if (checker.existsAtLeastOneValuationLevelDeltaWithoutAuditTrailPermission() ||
				checker.existsAtLeastOneMonthWithoutAuditTrailPermission()) {
			result.addAll(areas);
			return;
		}
		result.addAll(checker.getAllFinancialAreasWithoutAuditTrailPermission());
		// Example: deltas {D1, D2} and months {Jan, Feb} give four pairs; if D1/Jan has no audit
		// trail at all, every area is added and the method returns without looking at the other
		// three pairs.
		for (ValuationLevelDelta delta : deltas) {
			for (Month month : months) {
				if (!checker.existsAtLeastOneAuditTrail(delta, month)) {
					result.addAll(areas);
					return;
				}
				// Areas already in the result are skipped before the checker is asked, so each
				// area is checked at most once across all pairs.
				areas.stream()
						.filter(area -> !result.contains(area))
						.filter(area -> !checker.isPermittedByAuditTrails(delta, month, area))
						.forEach(result::add);
			}
		}
	}

	private void addAreasFromSlaves(@NotNull Set<ConsolidationArea> result,
	                                AuditTrailRQLServiceDataProvider dataProvider) {
		ScriptProgramNode node = dataProvider.getNode();
		Set<SlaveCapable> allSlaves = ModelRoot.current().getMasterSlaveFacade().getSlavesFor(node);
		TimeLevel timeLevel = dataProvider.getTimeLevel();
		AuditTrailPermissionRequestHolder holder = new AuditTrailPermissionRequestHolder();
		collectPermissionRequests(holder, allSlaves, timeLevel);

		// Built only from what the slaves' entries recorded, so the checks cover just those
		// deltas, months and areas.
		AuditTrailChecker checker = new AuditTrailChecker(
				timeLevel, holder.getDeltas(), holder.getMonths(), holder.getAreas());
		result.addAll(checker.getAllFinancialAreasWithoutAuditTrailPermission());

		for (ValuationLevelDelta delta : holder.getDeltas()) {
			for (Month month : holder.getMonthsFor(delta)) {
				Set<ConsolidationArea> areas = holder.getAreasFor(delta, month);
				// Unlike the statement pass, a pair without any audit trail adds only the areas
				// recorded for that pair and then moves on to the next pair instead of returning.
				if (!checker.existsAtLeastOneAuditTrail(delta, month)) {
					result.addAll(areas);
					continue;
				}
				areas.stream()
						.filter(area -> !result.contains(area))
						.filter(area -> !checker.isPermittedByAuditTrails(delta, month, area))
						.forEach(result::add);
			}
		}
	}

	/**
	 * Collect all necessary information from the BusinessEvents connected to the given slaves. This is used to
	 * perform the audit trail permission checks later.
	 *
	 * @param holder the permission request holder object
	 * @param allSlaves the slaves
	 * @param timeLevel the time level
	 */
	private void collectPermissionRequests(AuditTrailPermissionRequestHolder holder,
	                                       Set<SlaveCapable> allSlaves,
	                                       TimeLevel timeLevel) {
		// Keeps the slaves that hold business events, flattens their events and keeps the audit
		// trail checkable ones; collecting into a set drops any event reached twice.
		Set<AuditTrailCheckableBusinessEvent> checkableBusinessEvents = allSlaves.stream()
				.filter(slave -> slave instanceof BusinessEventHolder)
				.map(slave -> (BusinessEventHolder) slave)
				.flatMap(slave -> slave.getAllBusinessEvents().stream())
				.filter(event -> event instanceof AuditTrailCheckableBusinessEvent)
				.map(event -> (AuditTrailCheckableBusinessEvent) event)
				.collect(Collectors.toSet());

		for (AuditTrailCheckableBusinessEvent checkableEvent : checkableBusinessEvents) {
			// The time level check runs before recording, so a mismatching event throws
			// IllegalUserActionException and ends the whole request.
			AuditTrailRQLServiceValidator.checkTimeLevelMatches(checkableEvent.getBusinessEvent(), timeLevel);
			recordEventRequests(holder, checkableEvent);
		}
	}

	private void recordEventRequests(AuditTrailPermissionRequestHolder holder,
	                                 AuditTrailCheckableBusinessEvent event) {
		BusinessEvent businessEvent = event.getBusinessEvent();
		Iterator<BookingEntry> it = EntryManager.getEntries(businessEvent);
		while (it.hasNext()) {
			BookingEntry entry = it.next();
			// The area belongs to the business event and is the same for every entry, yet it is
			// checked and cast per entry; an event without entries records nothing, and its area
			// is not checked.
			FinancialArea area = businessEvent.getFinancialArea();
			AuditTrailRQLServiceValidator.checkConsolidationArea(area, businessEvent);
			ConsolidationArea consolidationArea = (ConsolidationArea) area;
			// Each entry adds its own valuation level as the delta and the month derived from its
			// day; for example, two entries of one event dated in different months give two
			// requests for the same area.
			Month month = LisaTimeUtil.dateToLisaDay(entry.getDay()).getFirstMonth();
			holder.addRequest(entry.getValuationLevel(), month, consolidationArea);
		}
	}
}

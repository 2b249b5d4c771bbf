/*
 * Reconciles the residual values below a financial area reference with the consolidation dimension
 * elements it shares with its sub levels. completeResidualMonoliths works in three steps: it
 * dissolves residual values that are unneeded or doubled, wraps one unit reference per element and
 * booking valuation level into a new residual value, and then brings each residual value's storno
 * references in line with the sub-level units of its element. Structure changes pass do-not-fire
 * flags, and one client notification is scheduled when anything changed. The static TURNED_OFF map
 * is shared by all callers and guarded by the class lock in turnOff, turnOn and isTurnedOff. It
 * suspends this work for an owner between matching turnOff and turnOn calls.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.clientnotification.OrganisationElementStructureNotifyClientScheduler;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.ElementIndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.IndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation.HierarchyValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the residual monoliths of an area reference with sub levels (retrograde): for each
 * consolidation dimension element found both in the area and in its sub levels, one residual
 * value for each booking valuation level of the area's unit references holds that unit reference
 * and a storno reference for each sub-level unit of that element, so the sub levels are not
 * counted twice. While a structure is rebuilt the completion is turned off for its owner (nested
 * calls count).
 */
public final class ResidualMonolithHelper {

	/** Owner object ID to the number of open turnOff calls. */
	private static final Map<Long, Integer> TURNED_OFF = new HashMap<>();

	private ResidualMonolithHelper() {
		throw new UnsupportedOperationException("snh");
	}

	public static synchronized void turnOff(@NotNull OrganisationElement owner, String explanation) {
		// Counts nesting per object ID: merge stores 1 on the first call and adds 1 on each
		// further call, so two turnOff calls leave 2.
		TURNED_OFF.merge(owner.getObjectID(), 1, Integer::sum);
	}

	public static synchronized void turnOn(@NotNull OrganisationElement owner, String explanation) {
		// Returning null from computeIfPresent removes the entry, so a count of 2 drops to 1 and
		// then the entry vanishes. A turnOn with no open turnOff finds no entry and does nothing,
		// and completion resumes only once every turnOff has been matched.
		TURNED_OFF.computeIfPresent(owner.getObjectID(), (oid, count) -> count > 1 ? count - 1 : null);
	}

	public static synchronized boolean isTurnedOff(@NotNull OrganisationElement owner) {
		// The presence of the key alone means turned off, because turnOn removes the entry instead
		// of storing zero.
		return TURNED_OFF.containsKey(owner.getObjectID());
	}

	/** Creates the missing residual values and storno references and dissolves those no longer needed. */
	public static void completeResidualMonoliths(@NotNull FinancialAreaReference reference, String explanation) {
		// The reference is cast to OrganisationElement here and again below, so it must be one.
		if (isTurnedOff((OrganisationElement) reference)) {
			return;
		}
		Set<ConsolidationDimensionElement> needed = RetrogradeServerUtil.calculateIntersectionConsolidationDimensionElements(reference);
		// one residual value per element and booking valuation level
		Map<List<Object>, FinancialUnitResidualValue> existing = new HashMap<>();
		boolean changed = false;
		// Keeps the first residual found per key. A residual whose element is null or not needed,
		// or a later one for a key already kept, is dissolved. Example: with two residuals for
		// element E at level L, the second is dissolved and its unit references move back into the
		// parent.
		for (FinancialUnitResidualValue residual : findResidualValues(reference)) {
			ConsolidationDimensionElement element = RetrogradeServerUtil.findConsolidationDimensionElement(residual);
			List<Object> key = Arrays.asList(element, residual.getBookingValuationLevelType());
			if (element == null || !needed.contains(element) || existing.containsKey(key)) {
				dissolve(residual);
				changed = true;
			} else {
				existing.put(key, residual);
			}
		}
		// Runs after the dissolving loop, so unit references just moved out of a dissolved
		// residual are seen here and may get a new residual value. References whose direct parent
		// is already a residual value are skipped.
		for (FinancialUnitReference unitReference : RetrogradeServerUtil.findAllFinancialUnitReferencesForCurrentRetrogradeLevel(reference)) {
			if (!(unitReference instanceof ConsolidationUnitReference) || isInResidualValue((OrganisationElement) unitReference)) {
				continue;
			}
			ConsolidationUnit unit = ((ConsolidationUnitReference) unitReference).getTarget();
			ConsolidationDimensionElement element = unit.getConsolidationDimensionElement();
			List<Object> key = Arrays.asList(element, ((ConsolidationUnitReference) unitReference).getBookingValuationLevelType());
			// Only the first matching reference for a key is wrapped; further references of the
			// same element and level stay where they are.
			if (needed.contains(element) && !existing.containsKey(key)) {
				existing.put(key, createResidualValue((ConsolidationUnitReference) unitReference, element));
				changed = true;
			}
		}
		for (Map.Entry<List<Object>, FinancialUnitResidualValue> entry : existing.entrySet()) {
			// The |= operator, unlike ||, still calls completeStornoReferences for every entry
			// once changed is true. The element is read from the first slot of the key.
			changed |= completeStornoReferences(reference, entry.getValue(), (ConsolidationDimensionElement) entry.getKey().get(0));
		}
		// as the structure's own changes: made without events, the clients get the reference anew once the access is done
		if (changed) {
			OrganisationElementStructureNotifyClientScheduler.getInstance().scheduleFireEvent((OrganisationElement) reference);
		}
	}

	/**
	 * Collects the residual values of the current retrograde level into a list before the caller
	 * dissolves any of them, so the caller's loop runs over a fixed snapshot.
	 */
	private static List<FinancialUnitResidualValue> findResidualValues(FinancialAreaReference reference) {
		List<FinancialUnitResidualValue> result = new ArrayList<>();
		Iterator<ConsolidatableElement> it = HierarchyValidationUtil.getChildrenIterator((ConsolidatableElement) reference, PersistentResidualValue.class,
				HierarchyValidationUtil.SearchLevel.ONLY_CURRENT_RETROGRADE_LEVEL);
		while (it.hasNext()) {
			result.add((FinancialUnitResidualValue) it.next());
		}
		return result;
	}

	private static boolean isInResidualValue(OrganisationElement element) {
		// Checks only the direct parent, not higher ancestors.
		return element.getChildParentSupport().getParent() instanceof FinancialUnitResidualValue;
	}

	/** The residual value takes the unit reference's place; the reference moves into it. */
	private static FinancialUnitResidualValue createResidualValue(ConsolidationUnitReference unitReference, ConsolidationDimensionElement element) {
		// The index is computed from the unit reference's place in its parent before the reference
		// moves, so the new residual value lands at that same place.
		OrganisationElement parent = unitReference.getChildParentSupport().getParent();
		FinancialUnitResidualValue residual = OrganisationElementModuleFactory.createResidualValue(parent, (NameData) element.getNameData(), false,
				StructureUtil.copyAndAppendDoNotFireFlags(Set.of(IndexCalculation.calculateIndex(parent, new ElementIndexCalculation(unitReference)))));
		// The reference is moved only after the residual exists at its index; moving it first
		// would lose the position the index was taken from.
		unitReference.getChildParentSupport().setParent((OrganisationElement) residual, StructureUtil.createDoNotFireFlags());
		return residual;
	}

	/** Moves the children up to the residual value's place in its parent and kills it. */
	private static void dissolve(FinancialUnitResidualValue residual) {
		// The parent is read first because the residual is killed at the end.
		OrganisationElement parent = (OrganisationElement) ((ChildParentSupportHolder<?>) residual).getChildParentSupport().getParent();
		// The children are copied into a list first because moving or killing them changes the
		// child set being walked.
		List<OrganisationElement> children = IteratorUtil.buildList(((OrganisationElement) residual).getChildParentSupport().getChildIterator());
		for (OrganisationElement child : children) {
			// Storno references are killed rather than moved up. Every other child moves to the
			// parent at the residual's index, which still resolves because the residual is killed
			// only after this loop.
			if (child instanceof ConsolidationUnitStornoReference) {
				child.kill(StructureUtil.createDoNotFireFlags());
			} else {
				child.getChildParentSupport().setParent(parent, StructureUtil.copyAndAppendDoNotFireFlags(
						Set.of(IndexCalculation.calculateIndex(parent, new ElementIndexCalculation((OrganisationElement) residual)))));
			}
		}
		((OrganisationElement) residual).kill(StructureUtil.createDoNotFireFlags());
	}

	/** One storno reference per sub-level unit of the element, none for other units; whether it changed them. */
	private static boolean completeStornoReferences(FinancialAreaReference reference, FinancialUnitResidualValue residual, ConsolidationDimensionElement element) {
		Set<ConsolidationUnit> stornoUnits = new HashSet<>();
		// Gathers every unit of each sub-level area reference with the same consolidation
		// dimension whose element equals the given one. Each unit is cast to ConsolidationUnit.
		Iterator<FinancialAreaReference> subReferences = RetrogradeServerUtil.findSubFinancialAreaReferencesWithSameConsolidationDimension(reference);
		while (subReferences.hasNext()) {
			IteratorUtil.buildStream(((FinancialArea) subReferences.next().getTarget()).getAllFinancialUnits()).map(unit -> (ConsolidationUnit) unit)
					.filter(unit -> element.equals(unit.getConsolidationDimensionElement())).forEach(stornoUnits::add);
		}
		OrganisationElement residualElement = (OrganisationElement) residual;
		boolean changed = false;
		// Each existing storno reference removes its target from the set, and a failed removal
		// means the unit is not needed or already has a storno, so that child is killed. Example:
		// stornos for U1, U1 and U3 with needed units {U1, U2} keep the first U1, kill the second
		// U1 and U3, and leave U2 to be created. Children that are not storno references are left
		// alone.
		for (OrganisationElement child : IteratorUtil.buildList(residualElement.getChildParentSupport().getChildIterator())) {
			if (child instanceof ConsolidationUnitStornoReference && !stornoUnits.remove(((ConsolidationUnitStornoReference) child).getTarget())) {
				child.kill(StructureUtil.createDoNotFireFlags());
				changed = true;
			}
		}
		// What remains in the set has no storno reference yet; each new one takes the residual
		// value's booking valuation level.
		for (ConsolidationUnit unit : stornoUnits) {
			OrganisationElementModuleFactory.createConsolidationUnitStornoReference(residualElement, unit, StructureUtil.createDoNotFireFlags(),
					residual.getBookingValuationLevelType());
		}
		// Creations count as a change as well as kills.
		return changed || !stornoUnits.isEmpty();
	}
}

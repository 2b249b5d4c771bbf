/*
 * Detects structured references whose children do not match their target, and changes nothing.
 * check gathers the counts and flags for one reference into an ElementContainer, and that
 * container's isInvalid turns them into one verdict. searchForInvalideHierarchy walks the
 * hierarchy from the organisation element manager's root across all retrograde levels and keeps
 * each container that isInvalid reports. The checks compare the unit references at the current
 * retrograde level with the target's original financial units, count storno references against the
 * sub-level units, and test the presentation type and child support of group references.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.ReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.AbstractOrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.AbstractStructuredOrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation.HierarchyValidationUtil.SearchLevel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;


import org.jetbrains.annotations.NotNull;

/**
 * Finds structured references (area and group references) whose structure does not match their
 * target: unit references missing, doubled or foreign, wrong storno counts, children below a
 * reference that shows no structure, or a child support where there should (not) be one.
 */
public final class OrganisationElementRepairUtil {

	private OrganisationElementRepairUtil() {
		throw new UnsupportedOperationException("snh");
	}

	/** All structured references of the current hierarchy with one of the faults above. */
	@NotNull
	public static List<ElementContainer> searchForInvalideHierarchy() {
		List<ElementContainer> result = new ArrayList<>();
		// Passing null as the type with ALL_RETROGRADE_LEVEL walks the hierarchy below the root.
		// Elements that are not structured references get no container and are never reported.
		Iterator<ConsolidatableElement> all = HierarchyValidationUtil.getChildrenIterator(OrganisationElementManager.getCurrent().getRoot(), null,
				SearchLevel.ALL_RETROGRADE_LEVEL);
		while (all.hasNext()) {
			ConsolidatableElement next = all.next();
			ElementContainer container = next instanceof AbstractStructuredOrganisationElementReference ? check((AbstractStructuredOrganisationElementReference<?, ?>) next) : null;
			if (container != null && container.isInvalid()) {
				result.add(container);
			}
		}
		return result;
	}

	/** Checks one structured reference. */
	@NotNull
	public static ElementContainer check(@NotNull AbstractStructuredOrganisationElementReference<?, ?> reference) {
		OrganisationElement element = (OrganisationElement) reference;
		// Area references count as direct even where isDirectElement says otherwise; this flag
		// feeds only the two child-support checks.
		boolean direct = RetrogradeServerUtil.isDirectElement(element) || reference instanceof FinancialAreaReference;
		// OIDs of the target's units in its original structure. They form the set of allowed
		// units, and the list size is the expected reference count per level.
		List<Long> originals = HierarchyValidationUtil.getAllOriginalFinancialUnitOIDs((ReferenceTarget) reference.getTarget(), SearchLevel.ORIGINAL_STRUCTURE);
		List<FinancialUnitReference> referenced = RetrogradeServerUtil.findAllFinancialUnitReferencesForCurrentRetrogradeLevel(element);
		// the residual value at each booking valuation level holds a storno reference for each unit of the sub levels
		Set<Object> stornoLevels = new HashSet<>();
		int stornoCount = 0;
		// The loop header counts each storno reference once, while the body collects the distinct
		// booking valuation levels they sit on.
		for (Iterator<ConsolidatableElement> stornos = HierarchyValidationUtil.getChildrenIterator(element, PersistentConsolidationUnitStornoReference.class,
				SearchLevel.ONLY_CURRENT_RETROGRADE_LEVEL); stornos.hasNext(); stornoCount++) {
			stornoLevels.add(((AbstractOrganisationElementReference<?>) stornos.next()).getBookingValuationLevelType());
		}
		// Expected stornos are the sub-level units times the number of levels holding stornos,
		// with at least one level. Example: 3 sub-level units with stornos at 2 levels expect 6,
		// and with no stornos at all 3 are still expected, so missing stornos show up. Group
		// references expect 0, so any storno below one is a fault.
		int calculatedStornoCount = (reference instanceof FinancialAreaReference ? RetrogradeServerUtil.countSubLevelFinancialUnitCount((FinancialAreaReference) reference)
				: 0) * Math.max(1, stornoLevels.size());

		// a unit is referenced once at each booking valuation level of the structure (as the first commit's ReorganisationArk keys them)
		Set<List<Object>> seen = new HashSet<>();
		Set<Long> units = new HashSet<>();
		boolean duplicity = false;
		for (FinancialUnitReference unitReference : referenced) {
			units.add(unitReference.getTarget().getObjectID());
			duplicity |= !seen.add(List.of(unitReference.getTarget().getObjectID(), ((AbstractOrganisationElementReference<?>) unitReference).getBookingValuationLevelType()));
		}
		// A referenced unit absent from the original units marks foreign membership. The originals
		// are put into a HashSet for the containsAll lookup.
		boolean foreignUnits = !new HashSet<>(originals).containsAll(units);
		// A reference presenting no structure must have no children at all.
		boolean notEmpty = reference.getPresentationType() == PresentationType.NONE && element.getChildParentSupport().getChildIterator().hasNext();
		boolean groupReference = reference instanceof PersistentBusinessUnitGroupReference || reference instanceof PersistentConsolidationUnitGroupReference;
		// Only group references get these two flags: direct by position but not a direct
		// reference, or the reverse.
		boolean invalidChildSupport = groupReference && direct && !reference.isDirectReference();
		boolean childSupportOnIndirect = groupReference && !direct && reference.isDirectReference();
		return new ElementContainer(element, originals.size(), referenced.size(), calculatedStornoCount, stornoCount, notEmpty, duplicity, foreignUnits,
				invalidChildSupport, childSupportOnIndirect);
	}

	/** The findings for one structured reference. */
	public static final class ElementContainer {

		private final OrganisationElement element;
		private final int originalFinancialUnitCount;
		private final int financialUnitRefCount;
		private final int calculatedStornoCount;
		private final int stornoFinancialUnitRefCount;
		private final boolean notEmpty;
		private final boolean duplicity;
		/**
		 * Holds check's foreignUnits result.
		 */
		private final boolean invalidMembership;
		/**
		 * Holds check's invalidChildSupport: a direct group reference that is not a direct
		 * reference.
		 */
		private final boolean invalidReferenceChildSupport;
		/**
		 * Holds check's childSupportOnIndirect: an indirect group reference that is a direct
		 * reference.
		 */
		private final boolean invalidReferenceChildSupportWithChildSupport;

		ElementContainer(OrganisationElement element, int originalFinancialUnitCount, int financialUnitRefCount, int calculatedStornoCount,
				int stornoFinancialUnitRefCount, boolean notEmpty, boolean duplicity, boolean invalidMembership, boolean invalidReferenceChildSupport,
				boolean invalidReferenceChildSupportWithChildSupport) {
			this.element = element;
			this.originalFinancialUnitCount = originalFinancialUnitCount;
			this.financialUnitRefCount = financialUnitRefCount;
			this.calculatedStornoCount = calculatedStornoCount;
			this.stornoFinancialUnitRefCount = stornoFinancialUnitRefCount;
			this.notEmpty = notEmpty;
			this.duplicity = duplicity;
			this.invalidMembership = invalidMembership;
			this.invalidReferenceChildSupport = invalidReferenceChildSupport;
			this.invalidReferenceChildSupportWithChildSupport = invalidReferenceChildSupportWithChildSupport;
		}

		/**
		 * A reference showing a structure must reference each unit of its target once, at each of
		 * the two booking valuation levels where it keeps them separated itself (a group inside such
		 * a structure stands on one of them); one showing none must be empty; storno references must
		 * match the units of the sub levels, at each level holding them.
		 */
		public boolean isInvalid() {
			// The element is cast back to the structured reference it came from, since check
			// builds containers only for those.
			AbstractStructuredOrganisationElementReference<?, ?> reference = (AbstractStructuredOrganisationElementReference<?, ?>) element;
			PresentationType type = reference.getPresentationType();
			// Any one flag makes the reference invalid. The unit reference count is checked only
			// for presentation types other than NONE: the expected count is the original count
			// times 2 when the type is separated and the reference is direct, and times 1
			// otherwise. Example: 4 original units, separated and direct, need 8 references, so 7
			// is invalid. The storno count must match exactly.
			return notEmpty || duplicity || invalidMembership || invalidReferenceChildSupport || invalidReferenceChildSupportWithChildSupport
					|| (type != PresentationType.NONE
							&& financialUnitRefCount != originalFinancialUnitCount * (type.isSeperated() && reference.isDirectReference() ? 2 : 1))
					|| stornoFinancialUnitRefCount != calculatedStornoCount;
		}

		public OrganisationElement getElement() {
			return element;
		}

		public int getOriginalFinancialUnitCount() {
			return originalFinancialUnitCount;
		}

		public int getFinancialUnitRefCount() {
			return financialUnitRefCount;
		}

		public int getCalculatedStornoCount() {
			return calculatedStornoCount;
		}

		public int getStornoFinancialUnitRefCount() {
			return stornoFinancialUnitRefCount;
		}

		public boolean isNotEmpty() {
			return notEmpty;
		}

		public boolean hasDuplicity() {
			return duplicity;
		}

		public boolean hasInvalidateMembership() {
			return invalidMembership;
		}

		public boolean hasInvalidReferenceChildSupportWithoutChildSupport() {
			return invalidReferenceChildSupport;
		}

		public boolean hasInvalidReferenceChildSupportWithChildSupport() {
			return invalidReferenceChildSupportWithChildSupport;
		}
	}
}

/*
 * For a financial unit, or for every financial unit in a group's subtree, kills the profit center
 * references that resolve to an organisation element with an individual presentation type, unless
 * the unit lies in that element's target tree. cleanUpUnitReferences picks the units,
 * removeIndividualReferences decides per reference, and isUnitInTargetTree walks the target's
 * tree. Trees are built by treeIteratorOf from each element's child-parent support.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElementFacade;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;

public final class IndividualStructureUnitReferenceCleaner {
	
	/**
	 * Throws even when called by reflection, so no instance can exist.
	 */
	private IndividualStructureUnitReferenceCleaner() {
		throw new UnsupportedOperationException("snh"); // utility class, not to be instantiated
	}
	
	/**
	 * Removes the individual references of <code>modelUnit</code> (or of every unit below it,
	 * if it is a group) whose target tree does not contain the unit.
	 * @param modelUnit a financial unit or a financial unit group
	 */
	public static void cleanUpUnitReferences(ConsolidatableElement modelUnit) {
		// Elements that are neither a unit nor a unit group are left untouched.
		if (modelUnit instanceof FinancialUnit) {
			removeIndividualReferences((FinancialUnit)modelUnit);
		} else if (modelUnit instanceof FinancialUnitGroup) {
			Iterator iter = treeIteratorOf(modelUnit);
			/* Get all Units under this group and use the removeIndividualReferences
			 * method on each element.
			 */
			Iterator unitFilterIterator = new IteratorUtil.TypeFilterIterator<FinancialUnit, ConsolidatableElement>(iter) {
				@SuppressWarnings("synthetic-access")
				@Override
				public FinancialUnit filter(ConsolidatableElement element) {
					return (element instanceof FinancialUnit)? (FinancialUnit)element : null;
				}
			};
			while (unitFilterIterator.hasNext()) {
				removeIndividualReferences((FinancialUnit)unitFilterIterator.next());
			}
		}
	}

	private static void removeIndividualReferences(FinancialUnit modelUnit) {
		// References to remove are collected first and killed only after the loop over the unit's
		// references has finished.
		Set<ProfitCenterReference> individualReferences = new HashSet<ProfitCenterReference>();
		OrganisationElementFacade organisationElementFacade = SummaRoot.current().getOrganisationElementFacade();
		for (ProfitCenterReference reference : modelUnit.getReferences()) {
			// Financial area references and references that are themselves direct elements are
			// always kept.
			if (reference instanceof FinancialAreaReference
					|| organisationElementFacade.isDirectElement(reference)) {
				continue;
			}
			OrganisationElement targetOrganisationElement = organisationElementFacade.findDirectElement(reference);
			// If the direct element is missing or is not a unit group reference, the financial
			// area reference in scope is used instead.
			if (!(targetOrganisationElement instanceof FinancialUnitGroupReference)) {
				targetOrganisationElement = organisationElementFacade.findFinancialAreaReferenceInScope(reference);
			}
			// Checked only with assertions enabled; otherwise a null target fails with a
			// NullPointerException on the next call.
			assert targetOrganisationElement != null;
			/* References whose target has an individual presentation type are removed,
			 * unless the unit lies in the tree of the reference target.
			 */
			PresentationType targetPresentationType = targetOrganisationElement.getPresentationType();
			// A null presentation type counts as not individual, so the reference is kept.
			if (targetPresentationType != null && targetPresentationType.isIndividual()) {
				// The element is assumed to be an OrganisationElementReference; any other type
				// fails with a ClassCastException.
				QuoteDependentReferenceTarget target =
						((OrganisationElementReference)targetOrganisationElement).getTarget();
				if (!isUnitInTargetTree(modelUnit, target)) {
					individualReferences.add(reference);
				}
			}
		}

		// A Set, so each reference is killed at most once even if the unit lists it more than
		// once.
		for (ProfitCenterReference individual : individualReferences) {
			individual.kill();
		}
	}

	/**
	 * Walks the whole target tree and stops at the first element equal to the unit under
	 * Util.equals.
	 */
	private static boolean isUnitInTargetTree(FinancialUnit modelUnit, QuoteDependentReferenceTarget target) {
		Iterator iter = treeIteratorOf((ConsolidatableElement)target);
		while (iter.hasNext()) {
			ConsolidatableElement targetElement = (ConsolidatableElement)iter.next();
			if (Util.equals(targetElement, modelUnit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The root is captured by the anonymous Tree, and children come from each element's child
	 * iterator.
	 */
	private static Iterator<ConsolidatableElement> treeIteratorOf(final ConsolidatableElement root) {
		return IteratorUtil.getTreeIterator(new Tree<ConsolidatableElement>() {

			@Override
			public ConsolidatableElement getRoot() {
				return root;
			}

			@Override
			public Iterator<ConsolidatableElement> getChildren(ConsolidatableElement elem) {
				return elem.getChildParentSupport().getChildIterator();
			}
		});
	}

}

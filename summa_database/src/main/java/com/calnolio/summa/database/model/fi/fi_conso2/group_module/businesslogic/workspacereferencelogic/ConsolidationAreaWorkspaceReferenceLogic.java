/*
 * Turns consolidation-area elements into organisation elements for a group workspace by
 * dispatching on the element's runtime type (area, unit, unit group or unit subtotal) to
 * OrganisationElementModuleFactory; any other type throws IllegalStateException.
 * getBookingValuationLevelTypeForFutureUnitChildren decides the booking level from the parent and
 * presentation type, and both primary and unit-group references use it. Individual and auto unit
 * groups are attached to their parent at once, while unit and unit-group references are created
 * without one. Clean-up walks the area tree depth first, asking each unit group's group references
 * to clean up their children.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.workspacereferencelogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.CurrencySupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the organisation elements that stand for the elements of a consolidation area in a
 * group workspace: area, unit and unit group references, individual and auto unit groups.
 */
public class ConsolidationAreaWorkspaceReferenceLogic implements WorkspaceReferenceLogic<ConsolidationAreaElement> {

	@NotNull
	@Override
	public OrganisationElement createIndividualReference(@NotNull ConsolidationAreaElement element, @NotNull OrganisationElement parent,
			@NotNull PresentationType presentationType, @Nullable BookingValuationLevelType bookingValuationLevelType,
			@Nullable Collection<DisplayCurrency> allowedCurrencies) {
		// A fresh hint set is passed to the factory calls and not read again here.
		Set<OptionalStructureChangeHint> hints = new HashSet<>();
		// The instanceof chain is checked in order and the first match wins, so an element
		// implementing several of these types is treated as an area before a unit.
		if (element instanceof ConsolidationArea) {
			return OrganisationElementModuleFactory.createConsolidationAreaReference(parent, (ConsolidationArea) element, presentationType, hints);
		} else if (element instanceof ConsolidationUnit) {
			// A null level defaults to the combined individual-statement-and-consolidation-booking
			// level.
			return OrganisationElementModuleFactory.createConsolidationUnitReference(parent, (ConsolidationUnit) element, hints,
					bookingValuationLevelType != null ? bookingValuationLevelType : BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING);
		} else if (element instanceof ConsolidationUnitGroup) {
			// in an individual structure a unit group becomes a group of its own, named like it
			PersistentConsolidationUnitGroupIndividual group = OrganisationElementModuleFactory.createConsolidationUnitGroupIndividual(
					(NameData) element.getNameData(), false, currencies(allowedCurrencies, parent));
			// Unlike the reference cases, the individual group is attached under the parent here.
			group.getChildParentSupport().setParent(parent, hints);
			return group;
		} else if (element instanceof ConsolidationUnitSubTotal) {
			// The subtotal is built from the element alone, without the parent.
			return OrganisationElementModuleFactory.createOrganisationSubTotal((ConsolidationUnitSubTotal) element);
		}
		throw new IllegalStateException("snh: unhandled element [" + element + "]");
	}

	/**
	 * The reference on the level of the branch it stands in: the individual statement's, or in the auto group the consolidation
	 * bookings'. A unit's reference is unconnected: the caller places it at its index.
	 */
	@NotNull
	@Override
	public OrganisationElement createPrimaryReference(@NotNull ConsolidationAreaElement element, @NotNull OrganisationElement parent,
			@NotNull PresentationType presentationType) {
		Set<OptionalStructureChangeHint> hints = new HashSet<>();
		// The level is computed before dispatch but used only for units; groups compute it again
		// inside createUnitGroupReference.
		BookingValuationLevelType level = getBookingValuationLevelTypeForFutureUnitChildren(parent, presentationType);
		if (element instanceof ConsolidationUnit) {
			// The unit reference gets the computed level as is, with no default applied here.
			return OrganisationElementModuleFactory.createConsolidationUnitReference((ConsolidationUnit) element, level);
		} else if (element instanceof ConsolidationUnitGroup) {
			return createUnitGroupReference(element, parent, presentationType);
		} else if (element instanceof ConsolidationArea) {
			return OrganisationElementModuleFactory.createConsolidationAreaReference(parent, (ConsolidationArea) element, presentationType, hints);
		} else if (element instanceof ConsolidationUnitSubTotal) {
			return OrganisationElementModuleFactory.createOrganisationSubTotal((ConsolidationUnitSubTotal) element);
		}
		throw new IllegalStateException("snh: unhandled element [" + element + "]");
	}

	/**
	 * A group inside a reference's structure is an indirect reference on the level of its branch: the structure's support builds
	 * the group's children below it, and the caller places it.
	 */
	@NotNull
	@Override
	public FinancialUnitGroupReference createUnitGroupReference(@NotNull ConsolidationAreaElement element, @NotNull OrganisationElement parent,
			@NotNull PresentationType presentationType) {
		BookingValuationLevelType level = getBookingValuationLevelTypeForFutureUnitChildren(parent, presentationType);
		// Defaults to the combined level when the computed level is null, which happens only for a
		// null parent.
		return OrganisationElementModuleFactory.createConsolidationUnitGroupReference((ConsolidationUnitGroup) element,
				level != null ? level : BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING);
	}

	@Override
	public void cleanUpGroupReferences(@NotNull ConsolidationAreaElement element) {
		if (element instanceof ConsolidationUnitGroup) {
			// Only references that are ConsolidationUnitGroupReference are cleaned; other
			// references of the group are skipped.
			for (Object reference : ((ConsolidationUnitGroup) element).getReferences()) {
				if (reference instanceof ConsolidationUnitGroupReference) {
					((ConsolidationUnitGroupReference) reference).cleanUpReferenceChildren();
				}
			}
		}
	}

	@Override
	public void cleanUpOldGroupReferencesTree(@Nullable ConsolidationAreaElement rootElement) {
		// A null root ends the recursion. The recursion depth equals the depth of the area tree.
		if (rootElement == null) {
			return;
		}
		cleanUpGroupReferences(rootElement);
		Iterator<ConsolidationAreaElement> children = rootElement.getChildParentSupport().getChildIterator();
		while (children.hasNext()) {
			cleanUpOldGroupReferencesTree(children.next());
		}
	}

	/**
	 * Separated structures book on the level of the branch they stand in: the consolidation bookings in the auto group (and below),
	 * the individual statement elsewhere; combined ones on both.
	 */
	@Nullable
	@Override
	public BookingValuationLevelType getBookingValuationLevelTypeForFutureUnitChildren(OrganisationElement orgParent, PresentationType opType) {
		// Without a parent there is no level to derive, so null is returned.
		if (orgParent == null) {
			return null;
		}
		// Trace: a null or non-separated type gives the combined level. A separated type under a
		// parent at CONSOLIDATION_BOOKING gives CONSOLIDATION_BOOKING. A separated type under any
		// other parent level, including null or combined, gives INDIVIDUAL_FINANCIAL_STATEMENT.
		return opType == null || !opType.isSeperated() ? BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING
				: orgParent.getBookingValuationLevelType() == BookingValuationLevelType.CONSOLIDATION_BOOKING ? BookingValuationLevelType.CONSOLIDATION_BOOKING
				: BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT;
	}

	@Nullable
	@Override
	public OrganisationSubTotal createOrganisationSubTotal(@NotNull OrganisationSubTotalState groupOperator) {
		// The subtotal gets the NIL name, false for the flag and the given operator.
		return OrganisationElementModuleFactory.createOrganisationSubTotal(NameAndAttributes.NIL, false, groupOperator);
	}

	/** The auto group is the sole child of the storno reference. */
	@Nullable
	@Override
	public OrganisationElement createUnitGroupAuto(@NotNull OrganisationElementReference element) {
		OrganisationElement group = OrganisationElementModuleFactory.createConsolidationUnitGroupAuto(element);
		// The group is attached under the reference with an empty hint set.
		group.getChildParentSupport().setParent(element, new HashSet<>());
		return group;
	}

	@Override
	public boolean isUnitGroupAuto(@Nullable OrganisationElement element) {
		// Null is not an instance, so null yields false.
		return element instanceof ConsolidationUnitGroupAuto;
	}

	@NotNull
	@Override
	public OrganisationElement createUnitGroupIndividual(@NotNull OrganisationElementReference element, @Nullable Collection<DisplayCurrency> allowedCurrencies) {
		PersistentConsolidationUnitGroupIndividual group = OrganisationElementModuleFactory.createConsolidationUnitGroupIndividual(
				(NameData) element.getNameData(), false, currencies(allowedCurrencies, element));
		group.getChildParentSupport().setParent(element, new HashSet<>());
		return group;
	}

	/** The given currencies, else the default one of the element the group is made for. */
	private static Collection<DisplayCurrency> currencies(@Nullable Collection<DisplayCurrency> allowed, @NotNull OrganisationElement element) {
		// A null or empty collection both fall back to the default.
		if (allowed != null && !allowed.isEmpty()) {
			return allowed;
		}
		// The element must be a CurrencySupportHolder, or the cast fails. The result is a
		// single-element set holding the display currency of the element's default transaction
		// currency.
		return Collections.singleton(((CurrencySupportHolder) element)
				.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency());
	}
}

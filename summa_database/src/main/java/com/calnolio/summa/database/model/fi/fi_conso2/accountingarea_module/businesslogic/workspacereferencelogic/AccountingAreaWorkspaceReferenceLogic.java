/*
 * Builds the organisation elements that stand in workspace structures for accounting area
 * elements, and clears the children of unit group references. Each creation method dispatches on
 * the element's runtime kind. Units and areas become references created by the factory, while a
 * unit group becomes either a group reference or an individual group that takes its currency from
 * the private currency helper. The two clean-up methods work as a pair: the tree method walks an
 * element tree top-down and calls the single-element method on each node. The auto group methods
 * return null and false.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.workspacereferencelogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.CurrencySupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the organisation elements that stand for the elements of an accounting area: area, unit
 * and unit group references and individual unit groups. Accounting areas are booked on the
 * individual statement only, so there are no storno references and no auto groups here.
 */
public class AccountingAreaWorkspaceReferenceLogic implements WorkspaceReferenceLogic<AccountingAreaElement> {

	/**
	 * The element's runtime kind picks the result, tested in this order: unit, area, unit group.
	 * An element matching an earlier test never reaches a later one. Only the area reference
	 * receives the presentation type. Every branch uses the same hint set.
	 */
	@NotNull
	@Override
	public OrganisationElement createIndividualReference(@NotNull AccountingAreaElement element, @NotNull OrganisationElement parent,
			@NotNull PresentationType presentationType, @Nullable BookingValuationLevelType bookingValuationLevelType,
			@Nullable Collection<DisplayCurrency> allowedCurrencies) {
		// One hint set collects the structure change hints of the factory call or the setParent
		// call. It is not handed back to the caller.
		Set<OptionalStructureChangeHint> hints = new HashSet<>();
		if (element instanceof BusinessUnit) {
			return OrganisationElementModuleFactory.createBusinessUnitReference(parent, (BusinessUnit) element, hints);
		} else if (element instanceof AccountingArea) {
			PersistentAccountingAreaReference reference = OrganisationElementModuleFactory.createAccountingAreaReference(parent, (AccountingArea) element, hints);
			reference.setPresentationType(presentationType);
			return reference;
		} else if (element instanceof BusinessUnitGroup) {
			// in an individual structure a unit group becomes a group of its own, named like it
			PersistentBusinessUnitGroupIndividual group = OrganisationElementModuleFactory.createBusinessUnitGroupIndividual((NameData) element.getNameData(),
					false, currency(allowedCurrencies, parent));
			// The group is created without a parent and attached only here, so it becomes a child
			// of the given parent.
			group.getChildParentSupport().setParent(parent, hints);
			return group;
		}
		// Reached for any accounting area element that is neither a unit, an area nor a unit
		// group.
		throw new IllegalStateException("snh: unhandled element [" + element + "]");
	}

	/** A Kostenstelle's reference is unconnected: the caller places it at its index. */
	@NotNull
	@Override
	public OrganisationElement createPrimaryReference(@NotNull AccountingAreaElement element, @NotNull OrganisationElement parent,
			@NotNull PresentationType presentationType) {
		// Unit groups get a group reference. Units get a reference built from the unit alone, with
		// no parent. Any other element gets a reference under the parent, with a hint set that is
		// discarded.
		if (element instanceof BusinessUnitGroup) {
			return createUnitGroupReference(element, parent, presentationType);
		} else if (element instanceof BusinessUnit) {
			return OrganisationElementModuleFactory.createBusinessUnitReference((BusinessUnit) element);
		}
		return OrganisationElementModuleFactory.createReference(parent, element, new HashSet<>());
	}

	/** A group inside a reference's structure is an indirect reference: the structure's support builds its children, and the caller places it. */
	@NotNull
	@Override
	public FinancialUnitGroupReference createUnitGroupReference(@NotNull AccountingAreaElement element, @NotNull OrganisationElement parent,
			@NotNull PresentationType presentationType) {
		// Only the group itself goes to the factory. Any element that is not a BusinessUnitGroup
		// fails this cast with a ClassCastException.
		return OrganisationElementModuleFactory.createBusinessUnitGroupReference((BusinessUnitGroup) element);
	}

	@Override
	public void cleanUpGroupReferences(@NotNull AccountingAreaElement element) {
		// Only unit groups hold references to clean. Other elements are passed over without
		// effect.
		if (element instanceof BusinessUnitGroup) {
			for (Object reference : ((BusinessUnitGroup) element).getReferences()) {
				// Of the group's references, only BusinessUnitGroupReference entries have their
				// reference children cleaned. Any other kind in the collection is skipped.
				if (reference instanceof BusinessUnitGroupReference) {
					((BusinessUnitGroupReference) reference).cleanUpReferenceChildren();
				}
			}
		}
	}

	@Override
	public void cleanUpOldGroupReferencesTree(@Nullable AccountingAreaElement rootElement) {
		// A null root ends the walk, so callers may pass a missing tree.
		if (rootElement == null) {
			return;
		}
		// Each element is cleaned before its children, giving a pre-order walk. The recursion is
		// as deep as the tree.
		cleanUpGroupReferences(rootElement);
		Iterator<AccountingAreaElement> children = rootElement.getChildParentSupport().getChildIterator();
		while (children.hasNext()) {
			cleanUpOldGroupReferencesTree(children.next());
		}
	}

	/** Units of an accounting area are booked on the individual statement only. */
	@Nullable
	@Override
	public BookingValuationLevelType getBookingValuationLevelTypeForFutureUnitChildren(OrganisationElement orgParent, PresentationType opType) {
		// The same level is returned whatever parent and presentation type are passed.
		return BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT;
	}

	@Nullable
	@Override
	public OrganisationSubTotal createOrganisationSubTotal(@NotNull OrganisationSubTotalState groupOperator) {
		// The subtotal is created with the NIL name and attributes; only the group operator varies
		// between calls.
		return OrganisationElementModuleFactory.createOrganisationSubTotal(NameAndAttributes.NIL, false, groupOperator);
	}

	/** Auto groups stand only below consolidation unit storno references. */
	@Nullable
	@Override
	public OrganisationElement createUnitGroupAuto(@NotNull OrganisationElementReference element) {
		// No auto group is ever created here, which matches isUnitGroupAuto answering false for
		// every element.
		return null;
	}

	@Override
	public boolean isUnitGroupAuto(@Nullable OrganisationElement element) {
		return false;
	}

	@NotNull
	@Override
	public OrganisationElement createUnitGroupIndividual(@NotNull OrganisationElementReference element, @Nullable Collection<DisplayCurrency> allowedCurrencies) {
		// The group takes the reference's name. The reference also supplies the fallback currency,
		// so it must be a CurrencySupportHolder when no currency is allowed.
		PersistentBusinessUnitGroupIndividual group = OrganisationElementModuleFactory.createBusinessUnitGroupIndividual((NameData) element.getNameData(),
				false, currency(allowedCurrencies, element));
		// Unlike the unit group branch of createIndividualReference, the new group is placed under
		// the reference itself, with a fresh hint set that is discarded.
		group.getChildParentSupport().setParent(element, new HashSet<>());
		return group;
	}

	/** The first given currency, else the default one of the element the group is made for. */
	private static DisplayCurrency currency(@Nullable Collection<DisplayCurrency> allowed, @NotNull OrganisationElement element) {
		// Takes the collection's first element in iteration order. For a list of EUR then USD the
		// result is EUR; a null or empty collection falls through to the element's default.
		if (allowed != null && !allowed.isEmpty()) {
			return allowed.iterator().next();
		}
		// Casts the element to CurrencySupportHolder and reads the display currency of its default
		// transaction currency. An element of another kind fails here with a ClassCastException.
		return ((CurrencySupportHolder) element).getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
	}
}

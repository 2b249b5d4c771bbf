/*
 * A persistent organisation element for a consolidation unit group that stands in the hierarchy
 * itself rather than as a reference. It can be built from a name and currencies, from an XML
 * element, from a source instance, or from a persistence log or snapshot element. `createCopy`
 * duplicates the group under a new parent and clones its children into the copy. The booking
 * valuation level is not stored on the group: it is read from whatever parent the child-parent
 * support currently holds.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.Collection;
import ln.base_data.text.NameData;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A consolidation unit group of its own inside the structure below a consolidation area or consolidation unit group reference.
 */
public class PersistentConsolidationUnitGroupIndividual extends AbstractOrganisationGroupIndividual implements ConsolidationUnitGroupIndividual {

	/**
	 * Builds a new group from its name, own-number flag and supported currencies;
	 * `handleDomainID()` runs only after the base constructor has finished.
	 */
	public PersistentConsolidationUnitGroupIndividual(@NotNull NameData name, boolean hasOwnNumber, @NotNull Collection<DisplayCurrency> supportedCurrencies) {
		super(name, hasOwnNumber, supportedCurrencies);
		handleDomainID();
	}

	/**
	 * Restores the group from an XML element through the base constructor, then calls
	 * `handleDomainID()` as the other creating constructors do.
	 */
	public PersistentConsolidationUnitGroupIndividual(LNElement element) {
		super(element);
		handleDomainID();
	}

	/**
	 * Used only by `createCopy`; it does not attach a parent or children, so callers must do both
	 * afterwards.
	 */
	private PersistentConsolidationUnitGroupIndividual(PersistentConsolidationUnitGroupIndividual source) {
		super(source);
		handleDomainID();
	}

	/**
	 * Rebuilds the instance from a persistence log element; unlike the constructors above, it
	 * makes no `handleDomainID()` call.
	 */
	public PersistentConsolidationUnitGroupIndividual(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationUnitGroupIndividual(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL;
	}

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeHints) {
		// The copy is attached to `copyParent` first and only then gets the children cloned into
		// it, so every cloned child is added under a copy that already sits in the new structure.
		PersistentConsolidationUnitGroupIndividual copy = new PersistentConsolidationUnitGroupIndividual(this);
		copy.getChildParentSupport().setParent(copyParent, changeHints);
		getChildParentSupport().cloneChildren(copy, changeHints);
		return copy;
	}

	/** The level of the structure it stands in: its parent's, the combined one at the top. */
	@NotNull
	@Override
	public BookingValuationLevelType getBookingValuationLevelType() {
		// Because the level is looked up on each call, moving the group to another parent changes
		// its level at once. A chain of individual groups resolves upward one parent per call. For
		// example, two nested groups under a reference return that reference's level.
		OrganisationElement parent = getChildParentSupport().getParent();
		return parent != null ? parent.getBookingValuationLevelType() : BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;
	}
}

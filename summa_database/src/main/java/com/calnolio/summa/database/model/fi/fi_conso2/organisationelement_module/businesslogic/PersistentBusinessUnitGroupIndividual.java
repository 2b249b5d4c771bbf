/*
 * Models a business unit group inside the structure below an accounting area or business unit
 * group reference. It starts with one default display currency, handles the domain ID after the
 * superclass has finished, and copies itself by attaching the copy to the new parent before
 * cloning the children below it through the child-parent support.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.Collections;
import ln.base_data.text.NameData;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A business unit group of its own inside the structure below an accounting area or business unit group reference.
 */
public class PersistentBusinessUnitGroupIndividual extends AbstractOrganisationGroupIndividual implements BusinessUnitGroupIndividual {

	public PersistentBusinessUnitGroupIndividual(@NotNull NameData name, boolean hasOwnNumber, @NotNull DisplayCurrency defaultCurrency) {
		// The superclass receives a one-element set holding the default currency.
		super(name, hasOwnNumber, Collections.singleton(defaultCurrency));
		handleDomainID();
	}

	public PersistentBusinessUnitGroupIndividual(LNElement element) {
		super(element);
		handleDomainID();
	}

	private PersistentBusinessUnitGroupIndividual(PersistentBusinessUnitGroupIndividual source) {
		super(source);
		handleDomainID();
	}

	/**
	 * The log and snapshot constructors do not handle the domain ID.
	 */
	public PersistentBusinessUnitGroupIndividual(LogConstructorElement element) {
		super(element);
	}

	public PersistentBusinessUnitGroupIndividual(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.BUSINESS_UNIT_GROUP_INDIVIDUAL;
	}

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeHints) {
		// The copy must be attached to its parent first so the cloned children land below an
		// attached group.
		PersistentBusinessUnitGroupIndividual copy = new PersistentBusinessUnitGroupIndividual(this);
		copy.getChildParentSupport().setParent(copyParent, changeHints);
		getChildParentSupport().cloneChildren(copy, changeHints);
		return copy;
	}

	@Override
	public AccountingArea getTargetFinancialArea() {
		// Narrows the superclass result by a cast, so a non-accounting-area result throws
		// ClassCastException.
		return (AccountingArea) super.getTargetFinancialArea();
	}

	/** Business units are booked on the individual statement only. */
	@NotNull
	@Override
	public BookingValuationLevelType getBookingValuationLevelType() {
		return BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT;
	}
}

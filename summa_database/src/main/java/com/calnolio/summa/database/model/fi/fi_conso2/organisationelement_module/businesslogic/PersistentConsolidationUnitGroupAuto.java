/*
 * Represents a consolidation unit group created with one default display currency. Copies take the
 * given parent and clone the children, and getTargetConsolidationArea narrows the target financial
 * area to a ConsolidationArea when it is one.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.Collections;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A consolidation unit group built by the structure support (not by the user), named after the reference it stands for.
 */
public class PersistentConsolidationUnitGroupAuto extends AbstractOrganisationGroupIndividual implements ConsolidationUnitGroupAuto {

	public PersistentConsolidationUnitGroupAuto(@NotNull NameAndAttributes name, boolean hasOwnNumber, @NotNull DisplayCurrency defaultCurrency) {
		// The name is cast to NameData, so a NameAndAttributes of another kind fails with a
		// ClassCastException. The single currency becomes a one-element set.
		super((NameData) name, hasOwnNumber, Collections.singleton(defaultCurrency));
		handleDomainID();
	}

	public PersistentConsolidationUnitGroupAuto(LNElement element) {
		super(element);
		handleDomainID();
	}

	private PersistentConsolidationUnitGroupAuto(PersistentConsolidationUnitGroupAuto source) {
		// Used only by createCopy.
		super(source);
		handleDomainID();
	}

	public PersistentConsolidationUnitGroupAuto(LogConstructorElement element) {
		// This constructor and the next skip handleDomainID and rely on the superclass constructor
		// alone.
		super(element);
	}

	public PersistentConsolidationUnitGroupAuto(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_AUTO;
	}

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeHints) {
		PersistentConsolidationUnitGroupAuto copy = new PersistentConsolidationUnitGroupAuto(this);
		copy.getChildParentSupport().setParent(copyParent, changeHints);
		// The children are cloned through the child-parent support after the copy's parent is set.
		getChildParentSupport().cloneChildren(copy, changeHints);
		return copy;
	}

	/** The consolidation area of the area reference in whose scope the group was built. */
	@Override
	public ConsolidationArea getTargetConsolidationArea() {
		FinancialArea area = getTargetFinancialArea();
		// Gives null when the target financial area is not a ConsolidationArea, or when it is null
		// itself.
		return area instanceof ConsolidationArea ? (ConsolidationArea) area : null;
	}
}

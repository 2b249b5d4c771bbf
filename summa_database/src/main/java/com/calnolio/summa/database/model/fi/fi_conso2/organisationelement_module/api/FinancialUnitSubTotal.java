/*
 * Marks a persistent subtotal that organisation subtotals can point to. It tracks
 * OrganisationSubTotal references through add and remove calls, exposes a boolean for calculating
 * to the previous subtotal, and promises non-null name data.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElementWithoutChildren;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.ReferenceTarget;

import ln.base_data.i18n.NameAndAttributes;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

@Persistent
public interface FinancialUnitSubTotal extends ReferenceTarget<OrganisationSubTotal>, ConsolidatableElementWithoutChildren
{
	void addReference(OrganisationSubTotal subTotal);
	void removeReference(OrganisationSubTotal subTotal);
	boolean getCalcToPrevSubtotal();
	void setCalcToPrevSubtotal(boolean calcToPrevSubtotal);

	@NotNull
	@Override
	NameAndAttributes getNameData();
}

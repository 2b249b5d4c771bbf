/*
 * Persistent group of financial units tied to exactly one consolidation area, with quick booking
 * entry information and group RQL capabilities inherited from its supertypes. Callers register and
 * unregister ConsolidationUnitGroupReference objects through the paired add and remove methods.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.BookingEntryInformationQuicklyProvidable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupReference;

import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

/**
 * The reference type here is ConsolidationUnitGroupReference, not the ProfitCenterReference used
 * by ConsolidationUnit.
 */
@Persistent
public interface ConsolidationUnitGroup extends FinancialUnitGroup, ConsolidationAreaElement, ConsolidationUnitGroupRQLCapable,
		BookingEntryInformationQuicklyProvidable {

	/**
	 * Adds a {@link ConsolidationUnitGroupReference}.
	 *
	 * @param reference Reference
	 */
	void addReference(ConsolidationUnitGroupReference reference);

	/**
	 * Removes a {@link ConsolidationUnitGroupReference}.
	 *
	 * @param reference Reference
	 */
	void removeReference(ConsolidationUnitGroupReference reference);

	/**
	 * Marked NotNull, unlike the same accessor on ConsolidationUnitSubTotal, so callers may use
	 * the area without a null check.
	 */
	@NotNull ConsolidationArea getConsolidationArea();

}

package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.BookingEntryInformationQuicklyProvidable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.ConsolidationAreaFinancialUnitSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationAreaRQLCapable;

import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;

/**
 * The main element of the consolidation
 */
@Persistent
public interface ConsolidationArea extends FinancialArea, ConsolidationAreaElement, ConsolidationAreaRQLCapable, BookingEntryInformationQuicklyProvidable {

	/**
	 * Name of the property change event of a consolidation area.
	 */
	String PROPERTY_CHANGE_EVENT_NAME = "consolidationAreaPropertyChangeEventName";

	/**
	 * Notify the {@link ConsolidationArea} that a {@link ProfitCenterReference} was created.
	 *
	 * @param reference created reference
	 */
	void referenceCreated(@NotNull ProfitCenterReference<ConsolidationAreaElement, ?> reference);

	/**
	 * Notify the {@link ConsolidationArea} that a {@link ProfitCenterReference} was killed.
	 *
	 * @param reference killed reference
	 */
	void referenceKilled(@NotNull ProfitCenterReference<ConsolidationAreaElement, ?> reference);

	/**
	 * Gets the associated {@link ConsolidationDimension}.
	 *
	 * @return ConsolidationDimension
	 */
	@NotNull ConsolidationDimension findConsolidationDimension();

	/**
	 * Gets the associated {@link ConsolidationUnit} used as default profit center.
	 *
	 * @return ConsolidationUnit
	 */
	@Override
	@NotNull ConsolidationUnit getDefaultProfitCenter();

	/**
	 * Gets the support object for the financial units of this area.
	 *
	 * @return ConsolidationAreaFinancialUnitSupport
	 */
	@NotNull ConsolidationAreaFinancialUnitSupport getFinancialUnitSupport();

}

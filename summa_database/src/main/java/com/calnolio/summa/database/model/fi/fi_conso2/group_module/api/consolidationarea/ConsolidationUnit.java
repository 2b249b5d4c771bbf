package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea;

import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.BookingEntryInformationQuicklyProvidable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.Reference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitRQLCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import ln.imdb.Persistent;

/**
 * A {@link ConsolidationUnit} provides all data that are necessary to run a consolidation
 * process and to create a consolidated individual account finance.
 */
@Persistent
public interface ConsolidationUnit extends FinancialUnit, ConsolidationAreaElement, Reference<ConsolidationDimensionElement>,
		ConsolidationUnitRQLCapable, BookingEntryInformationQuicklyProvidable {

	/**
	 * Adds a {@link ProfitCenterReference}.
	 *
	 * @param reference Reference
	 */
	void addReference(ProfitCenterReference reference);

	/**
	 * Removes a {@link ProfitCenterReference}.
	 *
	 * @param reference Reference
	 */
	void removeReference(ProfitCenterReference reference);

	/**
	 * Gets the associated {@link ConsolidationArea}.
	 *
	 * @return ConsolidationArea
	 */
	ConsolidationArea getConsolidationArea();

	/**
	 * Gets the associated {@link ConsolidationDimensionElement}.
	 *
	 * @return ConsolidationDimensionElement
	 */
	PersistentConsolidationDimensionElement getConsolidationDimensionElement();

	/**
	 * Value caching is active only for financial positions that the ledger saldo switch handler
	 * treats as saldo switch positions.
	 */
	@Override
	default boolean isPositionSaldoSwitchValueCachingActivated(final ValueHolder holder) {
		// The instanceof test guards the cast. Any holder that is not a FinancialPosition,
		// including null, yields false without reaching the handler, so caching stays off for it.
		// Only positions that the shared LedgerSaldoSwitchHandler instance reports as saldo switch
		// positions turn caching on. The handler is fetched on every call because an interface
		// default method cannot keep it in a field.
		return holder instanceof FinancialPosition
				&& LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition((FinancialPosition) holder);
	}

}

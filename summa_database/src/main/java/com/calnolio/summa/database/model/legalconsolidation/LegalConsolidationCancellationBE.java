package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBE;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import org.jetbrains.annotations.NotNull;

/**
 * Schnittstelle für {@link CancellationBE}s der legalen Konsolidierung.
 */
public interface LegalConsolidationCancellationBE extends CancellationBE, LegalConsolidationWizardBE {

	/**
	 * {@inheritDoc}
	 */
	@Override
	ProfitCenter getProfitCenterForBooking();

	/**
	 * {@inheritDoc}
	 */
	@Override
	ValuationLevelDelta getBookingValuationLevel();

	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	TransactionCurrency getTransactionCurrency();
	
}

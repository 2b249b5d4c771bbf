/*
 * Forwards booking lines of a legal-consolidation cancellation event to one of two sinks: the
 * event's BEHandler from an EntryUpdateHandler, or a CancellationBE.Handler. Each public
 * constructor fills exactly one sink and leaves the other null, and every method checks for null
 * before forwarding. addEntry treats lines carrying SchukoStornoBookingData as reversals: it
 * negates their amount and dates them differently from normal lines. Only reversals reach the
 * cancellation handler.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBE;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

public class SchukoWizardBookingHandler {
	private final LegalConsolidationCancellationBE legalConsolidationBE;
	private final EntryUpdateHandler.BEHandler beHandler;
	private final EntryUpdateHandler entryUpdateHandler;
	private final CancellationBE.Handler cancellationHandler;

	public SchukoWizardBookingHandler(LegalConsolidationCancellationBE legalConsolidationBE, CancellationBE.Handler cancellationHandler) {
		this(legalConsolidationBE, null, cancellationHandler);
	}

	public SchukoWizardBookingHandler(LegalConsolidationCancellationBE legalConsolidationBE, EntryUpdateHandler entryUpdateHandler) {
		this(legalConsolidationBE, entryUpdateHandler, null);
	}

	private SchukoWizardBookingHandler(LegalConsolidationCancellationBE legalConsolidationBE, EntryUpdateHandler entryUpdateHandler, CancellationBE.Handler cancellationHandler) {
		this.legalConsolidationBE = legalConsolidationBE;
		// The BEHandler is resolved once, using the event's booking valuation level. It is null
		// whenever no EntryUpdateHandler was supplied.
		this.beHandler = entryUpdateHandler == null ? null : entryUpdateHandler.getBEHandler((BusinessEvent)legalConsolidationBE, legalConsolidationBE.getBookingValuationLevel());
		this.entryUpdateHandler = entryUpdateHandler;
		this.cancellationHandler = cancellationHandler;
	}

	/**
	 * The register methods act on the event passed in, not on the stored field, and do nothing
	 * without an EntryUpdateHandler. A null profit center or account is skipped.
	 */
	public void registerProfitCenter(LegalConsolidationCancellationBE legalConsolidationBE, ProfitCenter profitCenter) {
		if(this.entryUpdateHandler != null && profitCenter != null) {
			this.entryUpdateHandler.registerProfitCenter((BusinessEvent)legalConsolidationBE, profitCenter);
		}

	}

	public void registerAccount(LegalConsolidationCancellationBE legalConsolidationBE, BookableAccount account) {
		if(this.entryUpdateHandler != null && account != null) {
			this.entryUpdateHandler.registerAccount((BusinessEvent)legalConsolidationBE, account);
		}

	}

	public void registerLegalEntityPartner(LegalConsolidationCancellationBE legalConsolidationBE, LegalEntityPartnerItem legalEntityPartner) {
		// Unlike the other register methods, this one forwards a null partner without checking it.
		if(this.entryUpdateHandler != null) {
			this.entryUpdateHandler.registerLegalEntityPartnerValueProvider((BusinessEvent)legalConsolidationBE, legalEntityPartner);
		}

	}

	public void addEntry(BookableAccount account, TransactionType postingKey, LegalEntityPartnerItem legalEntityPartner, Month valueMonth, long amount, AdditionalBookingData additionalBookingData) {
		// Example: a line of 500 carrying SchukoStornoBookingData is sent to both sinks as -500;
		// any other booking data keeps 500.
		boolean isStorno = additionalBookingData instanceof SchukoStornoBookingData;
		if(isStorno) {
			amount *= -1L;
		}

		if(this.beHandler != null) {
			// Reversal lines are dated on the first day of the month returned by
			// valueMonth.createMonth(1), and normal lines on the last day of valueMonth. The
			// profit center and currency always come from the stored event.
			this.beHandler.addEntry(account, this.legalConsolidationBE.getProfitCenterForBooking(), isStorno ? LisaTimeUtil.toDate(valueMonth.createMonth(1).getFirstDay()) : LisaTimeUtil.toDate(valueMonth.getLastDay()), postingKey, legalEntityPartner, amount, additionalBookingData, this.legalConsolidationBE.getTransactionCurrency());
		}

		// With only a cancellation handler configured, non-reversal lines are dropped, because
		// neither branch forwards them.
		if(isStorno && this.cancellationHandler != null) {
			this.cancellationHandler.addEntry(account, this.legalConsolidationBE.getProfitCenterForBooking(), postingKey, legalEntityPartner, amount, (SchukoStornoBookingData)additionalBookingData, this.legalConsolidationBE.getTransactionCurrency());
		}

	}
}

/*
 * Turns the issues of an update request into HistoricalRateBEDataHolders and hands them all at
 * once to a journal handler. update walks the issues cursor with next(), and each position becomes
 * one holder through createHolder. The holder takes its time level and financial area from the
 * handler's journal. Period, adjustment level, currency, rates and values are read from the
 * request, with absent entries skipped or left null. Every holder gets a fresh negative ID from a
 * counter shared by all instances.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.HistoricalRateBEDataHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql._message._TranslationAtHistoricalRateRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.ArrayList;
import java.util.List;

import calnolio.api.rest.exceptions.ResourceException;
import ln.base_data.num.Float64;
import ln.base_data.num.Int64;
import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces the business events ("issues") of a historical rate journal handler by those of an update request: the
 * counterpart of IssuesIteratorBuilder. Every issue of the request becomes a new business event; the events the
 * request no longer lists are cancelled by the handler.
 */
class IssuesUpdateHelper {

	/**
	 * Shared by every instance and counts down from -1: -1, -2, -3… It is never reset while the
	 * class is loaded, and it is accessed only through the synchronized createTemporaryOID.
	 */
	private static long nextTemporaryOID = -1;

	private final PersistentHistoricalRateJournalHandler handler;
	private final _TranslationAtHistoricalRateRQLCapable.Update.Issues issues;

	IssuesUpdateHelper(@NotNull PersistentHistoricalRateJournalHandler handler,
			@NotNull _TranslationAtHistoricalRateRQLCapable.Update.Issues issues) {
		this.handler = handler;
		this.issues = issues;
	}

	void update() throws ResourceException {
		// All holders are built before the handler is called, so a ResourceException while reading
		// an issue leaves the handler unchanged.
		List<HistoricalRateBEDataHolder> holders = new ArrayList<>();
		while (issues.next()) {
			holders.add(createHolder());
		}
		handler.setHistoricalRateBEs(holders, true, null);
	}

	private HistoricalRateBEDataHolder createHolder() throws ResourceException {
		// Time level and financial area come from the handler's journal, not from the request. A
		// missing name is passed as Name.NIL.
		HistoricalRateBEDataHolder holder = new HistoricalRateBEDataHolder(createTemporaryOID(), issues.getName(Name.NIL),
				handler.getJournal().getTimeLevel(), handler.getJournal().getFinancialArea());
		PostingPeriod period = issues.getPeriod(PostingPeriod.NIL);
		// A NIL period leaves the holder's period null. Otherwise only year and month are kept,
		// e.g. a posting period of March 2020 becomes Month 2020/3.
		if (!period.isNIL()) {
			holder.setPeriod(Month.create(period.getYear(), period.getMonthOfYear()));
		}
		RQLValuationLevelDelta adjustmentLevel = issues.getAdjustmentLevel(null);
		if (adjustmentLevel != null) {
			holder.setValuationLevelDelta(adjustmentLevel.getCastedInstance());
		}
		TransactionCurrencyRQLCapable transactionCurrency = issues.getTransactionCurrency(null);
		// The resolved currency is kept in a local variable because it also sets the decimal
		// digits of the values below.
		TransactionCurrency currency = transactionCurrency == null ? null : transactionCurrency.getCastedInstance();
		holder.setTransactionCurrency(currency);

		_TranslationAtHistoricalRateRQLCapable.Update.Issues.HistoricalRates rates = issues.getHistoricalRatesOrNull();
		if (rates != null) {
			while (rates.next()) {
				DisplayCurrencyRQLCapable displayCurrency = rates.getDisplayCurrency(null);
				Float64 rate = rates.getRate(Float64.NIL);
				// An entry without a display currency or without a rate is skipped silently rather
				// than stored with a default.
				if (displayCurrency != null && !rate.isNIL()) {
					holder.setRate(displayCurrency.getCastedInstance(), rate.doubleValue());
				}
			}
		}

		_TranslationAtHistoricalRateRQLCapable.Update.Issues.Values values = issues.getValuesOrNull();
		if (values != null) {
			// Without a currency the values are taken with 2 decimal digits; otherwise the
			// currency's own count is used. PersistentTransactionCurrency also gives 2 for its
			// place holder and technical currencies.
			int decimals = currency == null ? 2 : currency.getDecimalDigits();
			while (values.next()) {
				AccountRQLCapable account = values.getAccount(null);
				LegalEntityPartnerRQLCapable partner = values.getPartner(null);
				ProfitCenter costCentre = values.getCostCentre(null);
				// A NIL value still adds the row, with a null value. Rows without account or
				// partner are added too.
				Int64 value = values.getValueTransactionCurrency(Int64.NIL);
				// The account's model object is cast to BookableAccount, so an account that is not
				// bookable fails here with a ClassCastException.
				holder.addDetail(account == null ? null : (BookableAccount) account.getCastedInstance(),
						partner == null ? null : (LegalEntityPartnerItem) partner.getCastedInstance(),
						values.getTransactionType(null), costCentre,
						value.isNIL() ? null : new FormattedNumber(value.longValue(), decimals, true));
			}
		}
		return holder;
	}

	/** Business events not stored yet are told apart by negative object IDs. */
	private static synchronized long createTemporaryOID() {
		// Post-decrement: returns the current value, then lowers it. The first call gives -1 and
		// the second -2.
		return nextTemporaryOID--;
	}
}

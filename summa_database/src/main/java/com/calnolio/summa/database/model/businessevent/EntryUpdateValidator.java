/*
 * Checks and records booking entries as they are added to or cancelled from business events, and
 * validates the result in one pass. addEntry first rejects entries with invalid assignments, then
 * adds the value to a per-business-event DebitCreditValidator, then calls the subclass hook.
 * cancelEntry skips the checks and records the negated value. validate runs every per-event
 * balance check before the subclass's doValidate. The per-event validators and the lazily created
 * ValueChangeValidator keep their state across calls until clear resets them, so a caller adds and
 * cancels entries first and validates afterwards.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.DecimalUtil;
import ln.base_data.time.point.Date;

/**
 * Encapsulates the logic that needs to be performed when updating a
 * {@link BusinessEvent} due to modifications of its {@link BookingEntry}s.
 */
public abstract class EntryUpdateValidator {

	/**
	 * One balance tracker per business event touched since the last clear. It is filled lazily by
	 * getDebitCreditValidator and checked as a whole by validate, and its keys rely on
	 * BusinessEvent's own equals and hashCode.
	 */
	private final Map<BusinessEvent, DebitCreditValidator> debitCreditValidators;
	/**
	 * Null until the first call to getValueChangeValidator, which is why clear guards against
	 * null.
	 */
	private ValueChangeValidator valueChangeValidator;
	
	public EntryUpdateValidator() {
		this.debitCreditValidators = new HashMap<BusinessEvent, DebitCreditValidator>();
	}

	public final void addEntry(BookingEntry entry) {
		// Assignments are checked before anything is recorded, so an entry that fails here changes
		// neither the balance nor the subclass state.
		checkEntryAssignments(entry.getBusinessEvent(), entry.getAccount(), entry.getProfitCenter(), entry.getTransactionType(), entry.getLegalEntityPartnerItem());
		// addBooking also throws when the entry's day lies outside the event's month range, and in
		// that case doAddEntry is not reached.
		getDebitCreditValidator(entry.getBusinessEvent()).addBooking(entry.getAccount(), entry.getValuationLevel(), entry.getDay(), entry.getTransactionCurrency(), entry.getProfitCenter(), entry.getValue()); 
		doAddEntry(entry);
	}

	public final void cancelEntry(BookingEntry entry) {
		// No assignment or month-range check is done on cancel; the entry's negated value is
		// recorded under the same event.
		getDebitCreditValidator(entry.getBusinessEvent()).cancelBooking(entry.getAccount(), entry.getValuationLevel(), entry.getDay(), entry.getTransactionCurrency(), entry.getProfitCenter(), entry.getValue());
		doCancelEntry(entry);
	}

	public final void validate() {
		// Balance checks for every tracked event run before the subclass's own validation.
		validateDebitCredits();
		doValidate();
	}

	public void clear() {
		// Drops all per-event balances; an existing ValueChangeValidator is kept but emptied.
		debitCreditValidators.clear();
		if (valueChangeValidator != null)
			valueChangeValidator.clear();
	}
	
	public abstract UpdateReason getUpdateType();

	protected abstract void doAddEntry(BookingEntry entry);

	protected abstract void doCancelEntry(BookingEntry entry);

	protected abstract void doValidate();

	/**
	 * Helper for subclasses that refuses any change to an entry whose business event is closed,
	 * with a user-facing message naming the event.
	 */
	protected void checkClosed(BookingEntry entry) {
		if (entry.getBusinessEvent().isClosed())
			throw new IllegalUserActionException(UIText.textDE("Die Buchung '%1' ist endgültig abgeschlossen und kann nicht mehr geändert oder gelöscht werden!")
					.param("%1", (Data) entry.getBusinessEvent().getName())
					.build());
	}
	
	/**
	 * Package-visible lazy accessor; the first call creates the validator that clear empties from
	 * then on.
	 */
	ValueChangeValidator getValueChangeValidator() {
		if (valueChangeValidator == null)
			valueChangeValidator = new ValueChangeValidator();
		return valueChangeValidator;
	}
	
	/**
	 * Enforces the structural rules of a bookable entry. The profit center's financial area must
	 * equal the event's, except for PersistentHistoricalRateBE events. The account must be a
	 * BookableAccount. A non-null transaction type must not be a query type and must belong to the
	 * account's transaction category. The partner item must not be a query item. profitCenter and
	 * lepItem are dereferenced without a null check, so both must be non-null; a null
	 * transactionType skips its two checks.
	 */
	private void checkEntryAssignments(BusinessEvent businessEvent, Account account, ProfitCenter profitCenter, TransactionType transactionType, LegalEntityPartnerItem lepItem) {
		if (!profitCenter.getFinancialArea().equals(businessEvent.getFinancialArea())) {
			if (!(businessEvent instanceof PersistentHistoricalRateBE)) {
				throw new IllegalArgumentException("snh: Wrong FinancialArea: "+profitCenter.getFinancialArea()+", should be: "+businessEvent.getFinancialArea()+", BusinessEvent: "+businessEvent.getJournal()+"/"+businessEvent.getClass()+":"+businessEvent.getName().stringValue());
			}
		}
		if (!(account instanceof BookableAccount)) {
			throw new IllegalArgumentException("snh: Account "+account+" is not a Bookable Account ("+account.getClass().getName()+", BusinessEvent: "+businessEvent.getJournal()+"/"+businessEvent.getClass()+":"+businessEvent.getName().stringValue());
		}
		if (transactionType != null) {
			if (transactionType.isQueryTransactionType()) {
				throw new IllegalArgumentException("snh: TransactionType: "+transactionType+" is QueryTransactionType and not bookable!, Account: "+account+", BusinessEvent: "+businessEvent.getJournal()+"/"+businessEvent.getClass()+":"+businessEvent.getName().stringValue());
			}
			if (!account.getTransactionCategory().containsTransactionType(transactionType)) {
				throw new IllegalArgumentException("snh: TransactionType: "+transactionType+" not part of category: "+account.getTransactionCategory()+", Account: "+account+", BusinessEvent: "+businessEvent.getJournal()+"/"+businessEvent.getClass()+":"+businessEvent.getName().stringValue());
			}
		}
		if (lepItem.isQuery()) {
			throw new IllegalArgumentException("snh: legalEntityPartner is QueryLegalEntityPartner");
		}
	}
	/**
	 * Returns the existing tracker for the event, or creates and registers one, so all entries of
	 * the same event add into one balance.
	 */
	private DebitCreditValidator getDebitCreditValidator(BusinessEvent businessEvent) {
		DebitCreditValidator validator = debitCreditValidators.get(businessEvent);
		if (validator == null) {
			validator = new DebitCreditValidator(businessEvent);
			debitCreditValidators.put(businessEvent, validator);
		}
		return validator;
	}

	/**
	 * Runs the balance check for each event touched since the last clear, in HashMap order.
	 */
	private void validateDebitCredits() {
		for (DebitCreditValidator validator : debitCreditValidators.values()) {
			validator.checkBalance();
		}
	}

	/**
	 * Accumulates the signed booking values of one business event in a BookingValidationMap and
	 * turns the illegal values it reports into a single user error that lists all of them.
	 */
	static final class DebitCreditValidator {

		private final BusinessEvent businessEvent;
		/**
		 * PlanningStartValueSynchronizer events accept the full month range of their time level;
		 * all other events accept only the usable month range.
		 */
		private final MonthRange monthRange;
		private final BookingValidationMap validationMap;
		
		private DebitCreditValidator(BusinessEvent businessEvent) {
			this.businessEvent = businessEvent;
			this.monthRange = (businessEvent instanceof PlanningStartValueSynchronizer) ? businessEvent.getTimeLevel().getMonthRange() : businessEvent.getTimeLevel().getUsableMonthRange();
			this.validationMap = new BookingValidationMap();
		}

		private void addBooking(Account account, ValuationLevelDelta valuationLevel, Date day, TransactionCurrency currency, ProfitCenter profitCenter, long value) {
			// The day is converted with LisaTimeUtil before the range test; a day outside the
			// range aborts with an exception naming the day, the range and the journal.
			if (!monthRange.contains(LisaTimeUtil.dateToLisaDay(day))) {
				throw new IllegalArgumentException(day+" not contained in month range "+monthRange+" of time level "+businessEvent.getTimeLevel()+", origin: "+businessEvent.getName().stringValue()+" of journal for "+businessEvent.getJournal().getFinancialArea().getGlobalName()+" ("+businessEvent.getJournal().getTimeLevel().getGlobalName()+")!");
			}
			validationMap.add(account, valuationLevel, day, value, currency, profitCenter);
		}

		private void cancelBooking(Account account, ValuationLevelDelta valuationLevel, Date day, TransactionCurrency currency, ProfitCenter profitCenter, long value) {
			// Records the negated value under the same keys as addBooking, so a cancel offsets an
			// earlier add of the same entry; no range check is done here.
			validationMap.add(account, valuationLevel, day, -value, currency, profitCenter);
		}

		private void checkBalance() {
			// All messages are collected first, so the user sees every imbalance of the event at
			// once rather than only the first.
			List<UIText> errors = new ArrayList<UIText>();
			for (BookingValidationMap.Value illegalValue : validationMap.getIllegalValues()) {
				// The currency's decimal digits are used to show the long difference as a decimal
				// amount.
				int decimalPlaces = illegalValue.getTransactionCurrency().getDecimalDigits();
				Date day = illegalValue.getDay();
				// Positions flagged as debit-equals-credit get an unbalanced-sides message, which
				// also names the profit center for individual financial statements. Any other
				// position gets a message saying its sum is not zero, naming the position model
				// looked up by its OID.
				if (BookingValidationMap.isDebitEqualsCredit(illegalValue.getPositionModelOID())) {
					if (illegalValue.isIndividualFinancialStatement()) {
						errors.add(UIText.textDE("In der Bewertungsebene '%1' entspricht die Soll-Seite der Konsolidierungseinheit '%4' per %2 nicht der Haben-Seite (Differenz: %3)!")
								.param("%1", illegalValue.getValuationLevel().getNameData())
								.param("%2", day)
								.param("%3", DecimalUtil.valueOf(illegalValue.getValue(), decimalPlaces))
								.param("%4", illegalValue.getProfitCenter().getNameData())
								.build());
					} else {
						errors.add(UIText.textDE("In der Bewertungsebene '%1' entspricht die Soll-Seite per %2 nicht der Haben-Seite (Differenz: %3)!")
								.param("%1", illegalValue.getValuationLevel().getNameData())
								.param("%2", day)
								.param("%3", DecimalUtil.valueOf(illegalValue.getValue(), decimalPlaces))
								.build());
					}
				} else {
					errors.add(UIText.textDE("Die Summe der Buchungen in der Bewertungsebene '%1' im Bereich '%2' per %3 ist nicht '0', sondern %4")
							.param("%1", illegalValue.getValuationLevel().getNameData())
							.param("%2", IdentifiableManager.current().getIdentifiableThrowRuntimeException(illegalValue.getPositionModelOID()).getNameData())
							.param("%3", day)
							.param("%4", DecimalUtil.valueOf(illegalValue.getValue(), decimalPlaces))
							.build());
				}
			}
			// Nothing is raised when every value is legal. Otherwise the messages become one HTML
			// document, used as both the text and the attachment of an exception that is handed to
			// SummaRoot.throwDelayedDuringImport rather than thrown here.
			if (!errors.isEmpty()) {
				MediaDocument htmlDoc = businessEvent.convertMissingPropertiesList(errors);
				IllegalUserActionException exception = new IllegalUserActionException((Data) htmlDoc.getTextBlock(), null, htmlDoc);
				SummaRoot.throwDelayedDuringImport(exception);
			}
		}
	}
	/**
	 * Kind of update that a subclass reports through getUpdateType.
	 */
	public static enum UpdateReason {
		SYSTEM_EDIT_REASON_MERGE_ACCOUNT /* (Konto-Fusion) */,
		SYSTEM_EDIT_REASON_MERGE_BUSINESS_UNIT /* (Buchungskreiszuordnung aendern) */,
		SYSTEM_EDIT_REASON_MERGE_VALUATION_LEVEL /* (Fusion Wertsummenebenen) */,
		SYSTEM_EDIT_REASON_CHANGE_TRANSACTION_CATEGORY /* (Änderung Verkehrsklasse) */,
		SYSTEM_EDIT_REASON_CHANGE_ACCOUNT_TYPE /* (Änderung Kontoart) */,
		SYSTEM_EDIT_REASON_ADJUST_TIME_LEVEL_MONTH_RANGE /* (Anpassung Monatsbereich TimeLevel) */,
		SYSTEM_EDIT_REASON_REVALIDATION /* (Bewegungsdaten nicht geändert und Wertänderung) */,
		SYSTEM_EDIT_REASON_INVERT_VALUES /* (Nur Vorzeichen der Werte geändert) */,
		USER_EDIT /* (Benutzeraktion) */,
		IRRELEVANT /* (irrelevant) */,
		CREATE_NEW_PLANNING_TIMELEVEL /* (Erstellen einer neuen Planungsversion) */,
	}

	protected static class ValueChangeValidator {

		/**
		 * Net count of adds minus cancels per distinct entry content. A count that reaches zero is
		 * removed, so only unmatched changes remain.
		 */
		private final Map<ValueChangeKey, Integer> changes = new HashMap<ValueChangeKey, Integer>();
		/**
		 * Reusable lookup key whose entry is swapped on each call, which saves an allocation per
		 * lookup; it is never stored in the map itself.
		 */
		private final ValueChangeKey changeKey = new ValueChangeKey(null);
		
		protected void addEntry(BookingEntry entry) {
			updateChange(entry, false);
		}

		protected void cancelEntry(BookingEntry entry) {
			updateChange(entry, true);
		}

		private void updateChange(BookingEntry entry, boolean delete) {
			// Entries flagged as no booking are ignored entirely.
			if (entry.isNoBooking()) return;
			int changeValue = delete ? -1 : 1;
			// Example: adding an entry stores 1; cancelling an entry with identical content then
			// gives 1 + (-1) = 0 and removes the key, while a cancel with no earlier add stores
			// -1.
			changeKey.entry = entry;
			Integer oldChange = changes.get(changeKey);
			if (oldChange != null)
				changeValue += oldChange;
			// A clone is stored because changeKey's entry is overwritten on the next call, which
			// would otherwise alter a key already in the map.
			if (changeValue == 0)
				changes.remove(changeKey);
			else
				changes.put(changeKey.createClone(), changeValue);
		}

		/**
		 * Yields the entry of each key with a non-zero net count, in HashMap order; remove on the
		 * returned iterator deletes that key from the counts.
		 */
		protected Iterator<BookingEntry> getChangedBookingEntries() {
			final Iterator<ValueChangeKey> delegate = changes.keySet().iterator();
			return new Iterator<BookingEntry>() {
				@Override
				public void remove() {
					delegate.remove();
				}
				@Override
				public boolean hasNext() {
					return delegate.hasNext();
				}
				@Override
				public BookingEntry next() {
					return delegate.next().entry;
				}
			};
		}

		public void clear() {
			changes.clear();
		}

		/**
		 * Compares booking entries by content instead of identity: event, valuation level,
		 * account, profit center, day, value, transaction currency, converter, transaction type
		 * and partner item. Two separate entries with equal content therefore count as the same
		 * change. The map relies on these fields not changing while an entry is held as a key.
		 */
		protected static class ValueChangeKey {

			private BookingEntry entry;
			
			private ValueChangeKey(BookingEntry entry) {
				this.entry = entry;
			}

			public ValueChangeKey createClone() {
				return new ValueChangeKey(entry);
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;

				ValueChangeKey that = (ValueChangeKey) o;

				// Day and value are primitives compared with !=; every other field may be null and
				// counts as equal when both sides are null.
				if (entry.getPersistentDay() != that.entry.getPersistentDay()) return false;
				if (entry.getValue() != that.entry.getValue()) return false;
				if (entry.getAccount() != null ? !entry.getAccount().equals(that.entry.getAccount()) : that.entry.getAccount() != null)
					return false;
				if (entry.getBusinessEvent() != null ? !entry.getBusinessEvent().equals(that.entry.getBusinessEvent()) : that.entry.getBusinessEvent() != null)
					return false;
				if (entry.getProfitCenter() != null ? !entry.getProfitCenter().equals(that.entry.getProfitCenter()) : that.entry.getProfitCenter() != null)
					return false;
				if (entry.getValuationLevel() != null ? !entry.getValuationLevel().equals(that.entry.getValuationLevel()) : that.entry.getValuationLevel() != null)
					return false;
				if (entry.getTransactionCurrency() != null ? !entry.getTransactionCurrency().equals(that.entry.getTransactionCurrency()) : that.entry.getTransactionCurrency() != null)
					return false;
				if (entry.getCurrencyConverter() != null ? !entry.getCurrencyConverter().equals(that.entry.getCurrencyConverter()) : that.entry.getCurrencyConverter() != null)
					return false;
				if (entry.getTransactionType() != null ? !entry.getTransactionType().equals(that.entry.getTransactionType()) : that.entry.getTransactionType() != null)
					return false;
				return entry.getLegalEntityPartnerItem() != null ? entry.getLegalEntityPartnerItem().equals(that.entry.getLegalEntityPartnerItem()) : that.entry.getLegalEntityPartnerItem() == null;
			}

			@Override
			public int hashCode() {
				// Hashes the same ten fields that equals compares, so equal keys always hash
				// alike; the long value is folded to an int by XORing its high and low halves.
				int result = entry.getBusinessEvent() != null ? entry.getBusinessEvent().hashCode() : 0;
				result = 31 * result + (entry.getValuationLevel() != null ? entry.getValuationLevel().hashCode() : 0);
				result = 31 * result + (entry.getAccount() != null ? entry.getAccount().hashCode() : 0);
				result = 31 * result + (entry.getProfitCenter() != null ? entry.getProfitCenter().hashCode() : 0);
				result = 31 * result + entry.getPersistentDay();
				result = 31 * result + (int) (entry.getValue() ^ (entry.getValue() >>> 32));
				result = 31 * result + (entry.getTransactionType() != null ? entry.getTransactionType().hashCode() : 0);
				result = 31 * result + (entry.getLegalEntityPartnerItem() != null ? entry.getLegalEntityPartnerItem().hashCode() : 0);
				result = 31 * result + (entry.getTransactionCurrency() != null ? entry.getTransactionCurrency().hashCode() : 0);
				result = 31 * result + (entry.getCurrencyConverter() != null ? entry.getCurrencyConverter().hashCode() : 0);
				return result;
			}
		}
	}
}

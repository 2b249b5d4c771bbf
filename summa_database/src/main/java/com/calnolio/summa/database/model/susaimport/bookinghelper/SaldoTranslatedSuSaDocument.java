package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.susaimport.AssignmentTable;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A document of balances (import types 3 to 5). Its entries are the balances of the accounts on
 * the booking day; they are grouped into one event per time level, valuation level, currency,
 * financial area and booking day. For each such event the other currencies already booked in the
 * area get an empty event of the same day, whose balances are to be zeroed.
 */
public class SaldoTranslatedSuSaDocument extends TranslatedSuSaDocument<SaldoTranslatedSuSaDocument.SaldoBusinessEvent> {

	private final SaldoTranslatedBusinessEventManager eventManager = new SaldoTranslatedBusinessEventManager();
	/** Every partition the document holds a balance for, in reading order. */
	private final Set<SuSaDocumentPartition> partitions = new LinkedHashSet<>();

	public SaldoTranslatedSuSaDocument(SuSaDocument document, AssignmentTable assignments) {
		super(document, assignments);
	}

	@Override
	public void read() {
		boolean hasProfitCenter = false;
		boolean planningEnabled = LicenseController.getInstance().getLicense().isPlanningTimeLevelsEnabled();
		for (SuSaDocument.BusinessEvent aEvent : original.getBusinessEvents()) {
			TimeLevel timeLevel = resolveTimeLevel(aEvent, planningEnabled);
			ValuationLevelDelta valuationLevel = table.getValuationLevel(aEvent.getValuationLevel());
			if (valuationLevel == null) {
				throw createMissingAssignmentException();
			}
			TransactionCurrency currency = resolveTransactionCurrency(aEvent);
			Date bookingDay = aEvent.getBookingDay();
			// Merged per imported event only, like the delta documents.
			Map<EntryKey, Entry> mappedEntries = new HashMap<>();

			for (SuSaDocument.BusinessEvent.Entry aEntry : aEvent.getEntries()) {
				ProfitCenter profitCenter = table.getProfitCenter(aEntry.getProfitCenter());
				// Entries without an assigned profit center are left out.
				if (profitCenter == null) {
					continue;
				}
				hasProfitCenter = true;
				Account account = table.getAccount(aEntry.getAccount(), aEntry.getAccountType());
				if (account == null) {
					throw createMissingAssignmentException();
				}
				FinancialArea financialArea = profitCenter.getFinancialArea();
				SaldoBusinessEvent event = eventManager.getOrCreateEvent(
						new SaldoTranslatedBusinessEventManager.BESearchKey(timeLevel, valuationLevel, currency, financialArea),
						bookingDay, account.getPositionModel(), aEntry.getCategory(), aEntry.getFolder(),
						aEvent.getDescription(), aEvent.getName());

				Identifiable transactionType = getTransactionTypeAssignment(account, aEntry);
				LegalEntityPartnerItem partner = getLegalEntityPartner(aEntry.getAccount(), aEntry.getAccountType(),
						aEntry.getLegalEntityPartner());
				int decimalDigits = currency.getDecimalDigits();
				// The balance: debit minus credit.
				long balance = AccountUtil.toLongValue(aEntry.getDebit(), account.getAccountType(), decimalDigits)
						- AccountUtil.toLongValue(aEntry.getCredit(), account.getAccountType(), decimalDigits);

				EntryKey key = new EntryKey(account, profitCenter, transactionType, partner, aEntry.getBookingText());
				Entry entry = original.isMergeDuplicateEntries() ? mappedEntries.get(key) : null;
				if (entry == null) {
					entry = new Entry(account, profitCenter, transactionType, partner, balance, aEntry.getBookingText(),
							aEntry.getCompanyIdentifier(), aEntry.getCategory(), aEntry.getFolder());
					event.addEntry(entry);
					mappedEntries.put(key, entry);
				} else {
					entry.addValue(balance);
				}

				SuSaDocumentPartition partition = new SuSaDocumentPartition(account, profitCenter, partner);
				partitions.add(partition);
				eventManager.registerPartition(partition, account);
				addBookingMonth(Month.create(bookingDay.getYear(), bookingDay.getMonth()));
			}
		}
		if (!hasProfitCenter) {
			throw new IllegalUserActionException((Data) UIText.DE("Das zu importierende Dokument enthält keinen zugeordneten Buchungskreis!"));
		}
	}

	@Override
	public void validate() {
		for (SaldoBusinessEvent event : getBusinessEvents()) {
			event.validate(original.getImportType());
		}
	}

	/** All events (the empty ones of the other currencies included) in the order of their day. */
	@Override
	Collection<SaldoBusinessEvent> getBusinessEvents() {
		List<SaldoBusinessEvent> events = new ArrayList<>(eventManager.getAllEvents());
		Collections.sort(events);
		return events;
	}

	/** Per time level, valuation level, currency and financial area the events by day, in day order. */
	Collection<Map<Date, SaldoBusinessEvent>> getEventMaps() {
		return eventManager.getEventMaps();
	}

	/** Whether the partition was registered with an account that is no currency account. */
	boolean isNonCurrencyPartition(SuSaDocumentPartition partition) {
		return eventManager.containsPartition(partition);
	}

	Set<SuSaDocumentPartition> getPartitions() {
		return Collections.unmodifiableSet(partitions);
	}

	private TimeLevel resolveTimeLevel(SuSaDocument.BusinessEvent aEvent, boolean planningEnabled) {
		// Without planning time levels every balance goes to the actual time level.
		if (!planningEnabled) {
			return SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
		}
		TimeLevel timeLevel = table.getTimeLevel(aEvent.getTimeLevel());
		if (timeLevel == null) {
			throw createMissingAssignmentException();
		}
		return timeLevel;
	}

	/** The currency of the event; without one, the default currency of its first assigned profit center. */
	private TransactionCurrency resolveTransactionCurrency(SuSaDocument.BusinessEvent aEvent) {
		SuSaDocument.Parameter currencyParameter = aEvent.getTransactionCurrency();
		if (currencyParameter == null) {
			for (SuSaDocument.BusinessEvent.Entry aEntry : aEvent.getEntries()) {
				ProfitCenter profitCenter = table.getProfitCenter(aEntry.getProfitCenter());
				if (profitCenter != null) {
					return profitCenter.getCurrencySupport().getDefaultTransactionCurrency();
				}
			}
			throw createMissingAssignmentException();
		}
		if (currencyParameter instanceof SuSaDocument.ObjectIDParameter) {
			return (TransactionCurrency) IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(((SuSaDocument.ObjectIDParameter) currencyParameter).getObjectID());
		}
		TransactionCurrency currency = table.getTransactionCurrency(currencyParameter);
		if (currency == null) {
			throw createMissingAssignmentException();
		}
		return currency;
	}

	/**
	 * The balances of one time level, valuation level, currency and financial area on one day. An
	 * event without entries stands for a currency the document holds no balances in.
	 */
	static final class SaldoBusinessEvent extends TranslatedSuSaDocument.BusinessEvent {

		private final FinancialArea financialArea;
		@Nullable
		private final String referenceNumber;
		@Nullable
		private final String importName;
		private final Set<Long> surroundingLedgerOIDs = new LinkedHashSet<>();

		SaldoBusinessEvent(@NotNull Date bookingDate, TimeLevel timeLevel, ValuationLevelDelta valuationLevel,
				TransactionCurrency currency, @Nullable String referenceNumber, @Nullable String importName,
				FinancialArea financialArea, String description, String sourceName) {
			super(bookingDate, timeLevel, valuationLevel, currency, sourceName, description);
			this.financialArea = financialArea;
			this.referenceNumber = referenceNumber;
			this.importName = importName;
		}

		@NotNull
		Date getBookingDate() {
			return getDate();
		}

		/** The ledgers whose accounts this event's balances concern. */
		void setSurroundingLedgerOIDs(Collection<Long> ledgerOIDs) {
			surroundingLedgerOIDs.addAll(ledgerOIDs);
		}

		/** Empty where no ledger was given, which means every ledger of the area. */
		Set<Long> getSurroundingLedgerOIDs() {
			return Collections.unmodifiableSet(surroundingLedgerOIDs);
		}

		/** Whether all balances of this event are zero, i.e. the document holds none in its currency. */
		boolean isZeroBalance() {
			return !hasEntries();
		}

		@Override
		FinancialArea getFinancialArea2() {
			return financialArea;
		}

		@Nullable
		@Override
		String getCategoryName() {
			return referenceNumber;
		}

		@Nullable
		@Override
		String getFolderName() {
			return importName;
		}

		/** The manager keeps one event per key and day, so an event is only equal to itself. */
		@Override
		public boolean equals(@Nullable Object o) {
			return this == o;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(this);
		}
	}
}

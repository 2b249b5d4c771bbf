/*
 * Converts an imported SuSa document into business events that hold entries, while collecting
 * booking months and resolving legal entity partners and transaction-type assignments through the
 * assignment table. The transaction-type work goes to SuSaDocumentTransactionTypeAssignmentHelper,
 * built once from the table and the document's initial-consolidation flag. BusinessEvent groups
 * Entry objects under one date, time level, valuation delta, currency, reference and document
 * text, and its validate checks the time level, the date range and that all entries share one
 * financial area before a CreditDebitDifferenceHandler sums the amounts. Entry keeps a mutable
 * amount and booking text so that amounts and texts can be added to it, and EntryKey compares
 * entries by account, profit center, transaction type, partner and booking text.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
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
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TranslatedSuSaDocument<T extends TranslatedSuSaDocument.BusinessEvent> {

	/**
	 * A TreeSet keeps the months sorted and stores each month once, so adding the same month again
	 * has no effect.
	 */
	private final SortedSet<Month> bookingMonths = new TreeSet<>();
	private final SuSaDocumentTransactionTypeAssignmentHelper transactionTypeHelper;

	protected final SuSaDocument original;
	protected final AssignmentTable table;

	public TranslatedSuSaDocument(SuSaDocument original, AssignmentTable table) {
		this.original = original;
		this.table = table;

		// The initial-consolidation flag is read once here, so every transaction-type assignment
		// made for this document uses the same mode.
		transactionTypeHelper = new SuSaDocumentTransactionTypeAssignmentHelper(
				table, original.isInitialConsolidation());
	}

	public abstract void read();

	public abstract void validate();

	abstract Collection<T> getBusinessEvents();

	/**
	 * Returns a read-only view rather than a copy, so months added later are visible through it,
	 * but callers cannot change the set.
	 */
	protected final SortedSet<Month> getBookingMonths() {
		return Collections.unmodifiableSortedSet(bookingMonths);
	}

	protected final void addBookingMonth(Month month) {
		bookingMonths.add(month);
	}

	boolean isMergeBusinessEvents() {
		return original.isMergeBusinessEvents();
	}

	byte getImportType() {
		return original.getImportType();
	}

	/**
	 * Find a matching legal entity for the import.
	 * 1. Find a fixed legal entity in the assignmenttable for this import
	 * 1.1 if found use this
	 * 1.2 else lookup the assignment for a valid partnerparameter
	 * 1.3 if found use this
	 * 1.4 else use the default legal entity partner.
	 *
	 * @param parameter        The {@link SuSaDocument.Parameter} to which the entity is assigned.
	 * @param name             The name used to look up a fixed assignment for the parameter.
	 * @param partnerParameter The {@link SuSaDocument.Parameter} for legal entity partner assignment.
	 * @return Found or default {@link LegalEntityPartnerItem}
	 */
	protected LegalEntityPartnerItem getLegalEntityPartner(SuSaDocument.Parameter parameter, String name, SuSaDocument.Parameter partnerParameter) {
		// A fixed assignment for the parameter and name wins over any partner lookup.
		final LegalEntityPartnerItem fixedLegalEntityPartner = table.getFixedLegalEntityPartner(parameter, name);
		if (fixedLegalEntityPartner != null) {
			return fixedLegalEntityPartner;
		}

		// With no partner parameter, or one that fails validate, the table is not consulted and
		// the default partner is used.
		if (partnerParameter == null || !partnerParameter.validate()) {
			return SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();
		}

		final LegalEntityPartnerItem legalEntityPartner = table.getLegalEntityPartner(partnerParameter);

		// A valid partner parameter that has no assignment in the table also ends at the default
		// partner, so this method never returns null unless the facade does.
		return legalEntityPartner == null ? SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner() : legalEntityPartner;
	}

	/**
	 * Returns null for accounts whose position model is neither general nor sub ledger. In initial
	 * consolidation it returns the consolidation type of the matching or default group. Otherwise
	 * it returns the table's type or group after a category check that can throw, or the default
	 * transaction type when the entry has no valid type.
	 */
	protected Identifiable getTransactionTypeAssignment(Account account, SuSaDocument.BusinessEvent.Entry importEntry) {
		return transactionTypeHelper.calculateTransactionTypeAssignment(account, importEntry);
	}

	/**
	 * Only builds the exception; the caller must throw it.
	 */
	final protected IllegalUserActionException createMissingAssignmentException() {
		return new IllegalUserActionException(UIText.textDE("Fehler: %1").param("%1", UIText.DE("Fehlende Zuordnungen")).build());
	}


	/**
	 * Natural ordering is by date alone, while equals also compares the time level, delta,
	 * currency, reference, text and entries.
	 */
	static class BusinessEvent implements Comparable<BusinessEvent> {

		@NotNull
		private final Date date;

		private final TimeLevel timeLevel;
		private final ValuationLevelDelta valuationLevelDelta;
		private final TransactionCurrency currency;
		private final String reference;
		private final String documentText;
		/**
		 * getEntries returns this list itself, so callers share and can change it.
		 */
		private final List<Entry> entries = new ArrayList<>();

		BusinessEvent(@NotNull Date date, TimeLevel timeLevel, ValuationLevelDelta valuationLevelDelta, TransactionCurrency currency, String reference, String documentText) {
			this.date = date;
			this.timeLevel = timeLevel;
			this.valuationLevelDelta = valuationLevelDelta;
			this.currency = currency;
			this.reference = reference;
			this.documentText = documentText;
		}

		protected void addEntry(Entry entry) {
			this.entries.add(entry);
		}

		protected boolean hasEntries() {
			return !this.entries.isEmpty();
		}

		@NotNull
		Date getDate() {
			return date;
		}

		TimeLevel getTimeLevel() {
			return timeLevel;
		}

		ValuationLevelDelta getValuationLevelDelta() {
			return this.valuationLevelDelta;
		}

		TransactionCurrency getCurrency() {
			return currency;
		}

		/**
		 * validate rejects events whose entries span financial areas, so once it has passed, the
		 * first entry's area stands for all of them; with no entries this throws.
		 */
		FinancialArea getFinancialArea2() {
			final List<Entry> entries = getEntries();

			if (entries.isEmpty()) {
				throw new IllegalStateException("snh: No financial area has been assigned to the imported document");
			}
			return entries.get(0).getProfitCenter().getFinancialArea();
		}

		@Nullable
		String getCategoryName() {
			// Category and folder come from the first entry only; later entries' values are not
			// consulted.
			if (getEntries().isEmpty()) {
				throw new IllegalStateException("snh: No category has been assigned to the imported document");
			}
			return getEntries().get(0).getCategory();
		}

		@Nullable
		String getFolderName() {
			if (getEntries().isEmpty()) {
				throw new IllegalStateException("snh: No folder has been assigned to the imported document");
			}
			return getEntries().get(0).getFolder();
		}

		List<Entry> getEntries() {
			return entries;
		}

		String getReference() {
			return reference;
		}

		String getDocumentText() {
			return documentText;
		}

		/**
		 * Runs four steps in order: the sync check for the saldo import types, the date range
		 * check, the single-financial-area check per entry, and finally the credit/debit
		 * difference report.
		 */
		protected void validate(byte importType) {
			if ((importType == SuSaDocument.TYPE_ANALYSIS_SALDO || importType == SuSaDocument.TYPE_SUSA_SALDO)
					&& !timeLevel.getSyncState().isSynchronized()) {
				throw new IllegalUserActionException(UITextBlock.textDE("Die Startwerte von Plandatenebenen müssen mit den Ist-Werten synchronisiert sein, um einen Import von kumulierten Werten durchzuführen.\n" +
						"Bitte synchronisieren Sie zunächst die Plandatenebene '%1'")
						.param("%1", timeLevel.getName())
						.build());
			}

			// Verify, that the booking date lies within the timeLevel
			if (!timeLevel.getUsableMonthRange().contains(LisaTimeUtil.dateToLisaDay(date))) {
				throw new IllegalUserActionException(UIText.textDE("Das Buchungsdatum %1 liegt außerhalb des Zeitraums der Datenebene '%2' (%3)!")
						.param("%1", date)
						.param("%2", timeLevel.getName())
						.param("%3", Text.safeValueOf(timeLevel.getUsableMonthRange().toString()))
						.build());
			}

			// The handler gets the import type so it can treat the two saldo types differently,
			// and it receives the first entry's profit center below.
			final CreditDebitDifferenceHandler differenceHandler = new CreditDebitDifferenceHandler(this, importType);
			FinancialArea financialArea = null;
			ProfitCenter profitCenter = null;
			for (Entry entry : entries) {
				final ProfitCenter nextProfitCenter = entry.getProfitCenter();
				// The first entry fixes the reference profit center and financial area; each later
				// entry is compared against that first area, not against its direct predecessor.
				if (profitCenter == null) {
					profitCenter = nextProfitCenter;
					differenceHandler.setProfitCenter(nextProfitCenter);
					financialArea = profitCenter.getFinancialArea();
				} else {
					// Verify, that the financialArea is the same for each Entry
					if (!financialArea.equals(nextProfitCenter.getFinancialArea())) {
						UIText text1;
						// A profit center that is itself a FinancialArea is named as a booking
						// area alone; any other profit center is named together with its booking
						// area.
						if (profitCenter instanceof FinancialArea) {
							text1 = UIText.textDE("Buchungskreis '%1'")
									.param("%1", profitCenter.getName())
									.build();
						} else {
							text1 = UIText.textDE("Kostenstelle '%1' des Buchungskreis '%2'")
									.param("%1", profitCenter.getName())
									.param("%2", profitCenter.getFinancialArea().getName())
									.build();
						}

						UIText text2;
						if (nextProfitCenter instanceof FinancialArea) {
							text2 = UIText.textDE("Buchungskreis '%1'")
									.param("%1", nextProfitCenter.getName())
									.build();
						} else {
							text2 = UIText.textDE("Kostenstelle '%1' des Buchungskreis '%2'")
									.param("%1", nextProfitCenter.getName())
									.param("%2", nextProfitCenter.getFinancialArea().getName())
									.build();
						}

						throw new IllegalUserActionException(UITextBlock.textDE("Buchungskreisübergreifende Buchungen sind nicht zulässig!\n\n" +
										"Buchungsdatum: %1\n\n" +
										"%2 und %3")
								.param("%1", date)
								.param("%2", text1)
								.param("%3", text2)
								.build());
					}
				}
				// Every entry's amount goes into the handler, including the first entry's amount,
				// and only after that entry has passed the area check.
				differenceHandler.addDifference(entry.getAmount(), entry.getAccount().getPositionModel());
			}
			// Called once after all amounts are summed, so the difference is judged over the whole
			// event.
			differenceHandler.reportDifference();
		}

		@Override
		public int compareTo(@NotNull BusinessEvent o) {
			// Two events on the same date compare as 0 even when their other fields differ.
			return date.compareTo(o.date);
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			BusinessEvent that = (BusinessEvent) o;

			if (!date.equals(that.date)) {
				return false;
			}
			if (timeLevel != null ? !timeLevel.equals(that.timeLevel) : that.timeLevel != null) {
				return false;
			}
			if (valuationLevelDelta != null ? !valuationLevelDelta.equals(that.valuationLevelDelta) : that.valuationLevelDelta != null) {
				return false;
			}
			if (currency != null ? !currency.equals(that.currency) : that.currency != null) {
				return false;
			}
			if (reference != null ? !reference.equals(that.reference) : that.reference != null) {
				return false;
			}
			if (documentText != null ? !documentText.equals(that.documentText) : that.documentText != null) {
				return false;
			}
			// Entry does not override equals, so this list comparison matches only when both
			// events hold the same Entry instances in the same order.
			return entries.equals(that.entries);
		}

		@Override
		public int hashCode() {
			int result = date.hashCode();
			// Hashes the same fields that equals compares, with 31 as the multiplier and 0 for
			// null fields.
			result = 31 * result + (timeLevel != null ? timeLevel.hashCode() : 0);
			result = 31 * result + (valuationLevelDelta != null ? valuationLevelDelta.hashCode() : 0);
			result = 31 * result + (currency != null ? currency.hashCode() : 0);
			result = 31 * result + (reference != null ? reference.hashCode() : 0);
			result = 31 * result + (documentText != null ? documentText.hashCode() : 0);
			result = 31 * result + entries.hashCode();
			return result;
		}
	}

	/**
	 * Account, profit center, partner and transaction type are fixed after construction; only
	 * amount and booking text change, through addValue and addBookingText.
	 */
	static class Entry implements Comparable<Entry> {

		private Account account;
		private ProfitCenter profitCenter;
		private LegalEntityPartnerItem legalEntityPartner;
		private Identifiable transactionType;
		private long amount;
		private String bookingText;

		@Nullable
		private final String category;

		@Nullable
		private final String folder;

		@Nullable
		private final String remark;

		protected Entry(Account account, ProfitCenter profitCenter, Identifiable transactionType, LegalEntityPartnerItem legalEntityPartner, long amount, String bookingText, String category, String folder, String remark) {
			this.account = account;
			this.profitCenter = profitCenter;

			this.legalEntityPartner = legalEntityPartner;
			this.transactionType = transactionType;
			this.amount = amount;
			this.bookingText = bookingText;
			this.category = category;
			this.folder = folder;
			this.remark = remark;
		}

		@Override
		public int compareTo(@NotNull Entry o) {
			// Orders entries by account name text only, so two entries on the same account compare
			// as 0; a null account throws here.
			return this.account.getNameAsString().compareTo(o.account.getNameAsString());
		}

		Account getAccount() {
			return account;
		}

		ProfitCenter getProfitCenter() {
			return profitCenter;
		}

		public LegalEntityPartnerItem getLegalEntityPartnerItem() {
			return legalEntityPartner;
		}

		Identifiable getTransactionType() {
			return transactionType;
		}

		long getAmount() {
			return amount;
		}

		String getBookingText() {
			return bookingText;
		}

		@Override
		public String toString() {
			return account.getNameAsString() + " -> " + new FormattedNumber(amount, 2, true);
		}

		/**
		 * Adds to the running amount; a sum beyond the long range wraps around, as Java long
		 * addition does.
		 */
		protected void addValue(long amount) {
			this.amount += amount;
		}

		/**
		 * Empty or null text is ignored. When the current text is empty, the new text replaces it;
		 * otherwise they are joined, so "A" followed by "B" gives "A; B".
		 */
		protected void addBookingText(String bookingText) {
			if (bookingText == null || bookingText.length() == 0) {
				return;
			}
			if (this.bookingText == null || this.bookingText.length() <= 0) {
				this.bookingText = bookingText;
			} else {
				this.bookingText = this.bookingText + "; " + bookingText;
			}
		}

		String getCategory() {
			return category;
		}

		String getFolder() {
			return folder;
		}

		String getRemark() {
			return remark;
		}
	}

	/**
	 * Identifies entries by account, profit center, transaction type, legal entity partner and
	 * booking text; amount, category, folder and remark are not part of the key.
	 */
	protected static class EntryKey {
		private final Account account;
		private final ProfitCenter profitCenter;
		private final Identifiable transactionType;
		private final LegalEntityPartnerItem legalEntityPartner;
		private final String bookingText;

		protected EntryKey(Account account, ProfitCenter profitCenter, Identifiable transactionType, LegalEntityPartnerItem legalEntityPartner, String bookingText) {
			this.account = account;
			this.profitCenter = profitCenter;
			this.transactionType = transactionType;
			this.legalEntityPartner = legalEntityPartner;
			this.bookingText = bookingText;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			// Uses instanceof, so a subclass instance can equal an EntryKey, unlike
			// BusinessEvent.equals, which requires the same class.
			if (!(o instanceof EntryKey)) {
				return false;
			}

			EntryKey entryKey = (EntryKey) o;

			if (account != null ? !account.equals(entryKey.account) : entryKey.account != null) {
				return false;
			}
			if (bookingText != null ? !bookingText.equals(entryKey.bookingText) : entryKey.bookingText != null) {
				return false;
			}
			if (profitCenter != null ? !profitCenter.equals(entryKey.profitCenter) : entryKey.profitCenter != null) {
				return false;
			}
			if (transactionType != null ? !transactionType.equals(entryKey.transactionType) : entryKey.transactionType != null) {
				return false;
			}
			if (legalEntityPartner != null ? !legalEntityPartner.equals(entryKey.legalEntityPartner) : entryKey.legalEntityPartner != null) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			int result = account != null ? account.hashCode() : 0;
			// Combines the five key fields with multiplier 29 and 0 for nulls, matching the fields
			// equals compares, so equal keys hash alike.
			result = 29 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
			result = 29 * result + (transactionType != null ? transactionType.hashCode() : 0);
			result = 29 * result + (legalEntityPartner != null ? legalEntityPartner.hashCode() : 0);
			result = 29 * result + (bookingText != null ? bookingText.hashCode() : 0);
			return result;
		}
	}
}

/*
 * Translates an imported SuSa document into delta business events. read() resolves each source
 * event and its entries through the assignment table into accounts, profit centers, transaction
 * type assignments and partners, and gives each entry a net value of debit minus credit as long
 * amounts. Entries without an assigned profit center are dropped, events left empty are skipped,
 * and each kept event registers its booking month. read() fills the sorted list that validate()
 * and getBusinessEvents() later work on, so it has to run first.
 */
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
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.susaimport.AssignmentTable;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Delta SuSa Document.
 */
public class DeltaTranslatedSuSaDocument extends TranslatedSuSaDocument<TranslatedSuSaDocument.BusinessEvent> {
	/**
	 * Filled by read() in source order and then sorted; validate() and getBusinessEvents() only
	 * read it.
	 */
	private final List<BusinessEvent> translatedEvents = new ArrayList<BusinessEvent>();
	
	public DeltaTranslatedSuSaDocument(SuSaDocument document, AssignmentTable assignments) {
		super(document, assignments);
	}

	@Override
	public void read() {
		// Becomes true once any entry of any event has an assigned profit center; if it stays
		// false, the whole import is rejected after the loop, although unassigned entries on their
		// own are simply skipped.
		boolean hasProfitCenter = false;
		for (SuSaDocument.BusinessEvent aEvent : original.getBusinessEvents()) {
			// The license flag decides whether the event's own time level is looked up in the
			// assignment table or the actual time level is used.
			BusinessEvent event = toBusinessEvent(aEvent,
					LicenseController.getInstance().getLicense().isPlanningTimeLevelsEnabled()); 
			
			// The decimal digits of the event's transaction currency scale every debit and credit
			// of this event into long values.
			int decimalDigits = event.getCurrency().getDecimalDigits();
			// Created per event, so duplicate entries are merged only within one event, never
			// across events.
			Map<EntryKey, Entry> mappedEntries = new HashMap<EntryKey, Entry>();
			
			for (SuSaDocument.BusinessEvent.Entry aEntry : aEvent.getEntries()) {
				SuSaDocument.NameParameter pc = aEntry.getProfitCenter();
				ProfitCenter profitCenter = table.getProfitCenter(pc);
				
				if (profitCenter != null)
					hasProfitCenter = true;
				else continue;
				
				double deltaDebits = aEntry.getDebit();
				double deltaCredits = aEntry.getCredit();

				Account account = table.getAccount(aEntry.getAccount(),
						aEntry.getAccountType());
				// An entry with an assigned profit center but no account assignment aborts the
				// whole read.
				if (account == null) {
					throw createMissingAssignmentException();
				}
				
				// On initial consolidation, sub-ledger accounts are booked to the carry-forward account.
				if (original.isInitialConsolidation() && original.getSubLedger() != null &&
						original.getCarryForwardAccount() != null
						&& account.getPositionModel().getObjectID() == original.getSubLedger().getObjectID()) {
					account = (Account)IdentifiableManager.current().getIdentifiableThrowRuntimeException(original.getCarryForwardAccount().getObjectID());
				}	
				
				// Balance accounts with periodic currency update are booked to the financial area's
				// default profit center.
				if (original.isUseDefaultProfitCenterForBalanceAccounts()
						&& account.isGeneralLedger(false)
						&& account.isCurrencySaldoWithPeriodicUpdate()) {
					profitCenter = profitCenter.getFinancialArea().getDefaultProfitCenter();
				}

				Identifiable tta = getTransactionTypeAssignment(account, aEntry);
				LegalEntityPartnerItem partner = getLegalEntityPartner(aEntry.getAccount(),
						aEntry.getAccountType(), aEntry.getLegalEntityPartner());

				// Debit and credit are each converted to a long separately and then subtracted, so
				// an entry that carries both amounts yields a single signed net value.
				long netValue = AccountUtil.toLongValue(deltaDebits, account
						.getAccountType(), decimalDigits)
						- AccountUtil.toLongValue(deltaCredits, account
								.getAccountType(), decimalDigits);

				// The key is built from the account and profit center after the carry-forward and
				// default-profit-center substitutions, so entries redirected to the same target
				// merge. Company identifier, category and folder are not part of the key, so a
				// merged entry keeps those of the first entry, and later net values are added to
				// it.
				if (original.isMergeDuplicateEntries()) {
					EntryKey key = new EntryKey(account, profitCenter, tta, partner, aEntry.getBookingText());
					
					Entry summaEntry = mappedEntries.get(key);
					if (summaEntry == null) {
						summaEntry = new Entry(account, profitCenter, tta, partner, netValue, aEntry.getBookingText(), aEntry.getCompanyIdentifier(),
								aEntry.getCategory(), aEntry.getFolder());
						event.addEntry(summaEntry);

						mappedEntries.put(key, summaEntry);
					} else {
						summaEntry.addValue(netValue);
					}
				} else {				
					Entry summaEntry = new Entry(account, profitCenter, tta, partner, netValue, aEntry.getBookingText(), aEntry.getCompanyIdentifier(),
							aEntry.getCategory(), aEntry.getFolder());
					event.addEntry(summaEntry);
				}
			}
			// An event whose entries all lacked a profit center contributes nothing, not even a
			// booking month.
			if (event.hasEntries()) {
				translatedEvents.add(event);
				addBookingMonth(Month.create(event.getDate().getYear(), event.getDate().getMonth()));
			}
		}

		if (!hasProfitCenter)
			throw new IllegalUserActionException((Data) UIText.DE("Das zu importierende Dokument enthält keinen zugeordneten Buchungskreis!"));
		
		// Orders the events by the natural ordering of BusinessEvent.
		Collections.sort(translatedEvents);
	}

	@Override
	public void validate() {
		// Each event is checked against the document's import type.
		for(BusinessEvent event: translatedEvents)
			event.validate(original.getImportType());
	}	
	
	@Override
	Collection<BusinessEvent> getBusinessEvents() {
		return translatedEvents;
	}	
	
	/**
	 * A missing time level assignment (only checked when planning time levels are enabled) or a
	 * missing valuation level assignment throws the missing-assignment exception before any entry
	 * is processed.
	 */
	private BusinessEvent toBusinessEvent(SuSaDocument.BusinessEvent aEvent, boolean planningEnabled) {
		final TimeLevel timeLevel;
		if (planningEnabled) {
			timeLevel = table.getTimeLevel(aEvent.getTimeLevel());
			if (timeLevel == null) {
				throw createMissingAssignmentException();
			}
		} else {
			timeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
		}
		
		ValuationLevelDelta valuationLevel = table.getValuationLevel(aEvent.getValuationLevel());
		if (valuationLevel == null)
			throw createMissingAssignmentException();
		
		TransactionCurrency currency = resolveTransactionCurrency(aEvent);

		
		return new BusinessEvent(aEvent.getBookingDay(), timeLevel, valuationLevel, currency,
				aEvent.getName(), aEvent.getDescription());
	}
	
	private TransactionCurrency resolveTransactionCurrency(SuSaDocument.BusinessEvent aEvent) {
		TransactionCurrency txCurrency;
		SuSaDocument.Parameter transactionCurrencyParam = aEvent.getTransactionCurrency();
		// This fallback needs at least one entry of the event to map to a profit center; the
		// assert documents that precondition.
		if (transactionCurrencyParam == null) {
			// Use default transaction currency of the first assigned profit center as fallback.
			ProfitCenter profitCenter = null;
			for(SuSaDocument.BusinessEvent.Entry aEntry: aEvent.getEntries()) {
				profitCenter = table.getProfitCenter(aEntry.getProfitCenter());
				if (profitCenter != null)
					break;
			}
			assert profitCenter != null: "snh: no ProfitCenter found in BusinessEvent during import!";
			return profitCenter.getCurrencySupport().getDefaultTransactionCurrency();
			
		} else if (transactionCurrencyParam instanceof SuSaDocument.NameParameter) {
			// A name parameter is resolved through the assignment table, so an unassigned name
			// gives null here.
			txCurrency = table.getTransactionCurrency(transactionCurrencyParam);
		} else if (transactionCurrencyParam instanceof SuSaDocument.ObjectIDParameter) {
			// An object ID parameter bypasses the assignment table and loads the currency directly
			// by its ID.
			SuSaDocument.ObjectIDParameter transactionCurrency = (SuSaDocument.ObjectIDParameter)transactionCurrencyParam;
			txCurrency = (TransactionCurrency) IdentifiableManager
					.current().getIdentifiableThrowRuntimeException(
							transactionCurrency.getObjectID());
		} else
			throw new IllegalStateException("snh: type of transactionCurrencyParameter unknown!");
		return txCurrency;
	}	
}

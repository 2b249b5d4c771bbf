/*
 * Keeps planning start values as the booking entries of a single business event that never shows
 * in the journal. Its entries are turned into ValueItem records by
 * generateDataContainer/fillValueItems. The replace and change methods edit those records, and
 * updateBookingHandler/addValueItemEntry turn the records back into entries. fillXMLElement writes
 * the entries as "ValueItem" XML elements, and generateUpdateContainer reads that XML back into a
 * container, recomputing some display-currency values from LNValueStorage. The nested
 * FixedTargetValueCurrencyConverter holds fixed amounts per display currency; fillValueItems and
 * fillXMLElement cast any non-null entry converter to it.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.PlanningStartValueSynchronizerDataContainer;
import com.calnolio.summa.shared.container.businessevent.PlanningStartValueSynchronizerDataContainer.ValueItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.time.point.Date;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A journal may hold at most one such event (see isAddToJournalAllowed). It cannot be closed,
 * copied into another journal or newly instantiated for one, and it has no symbol, type text or
 * description.
 */
public class PlanningStartValueSynchronizer extends BusinessEvent implements AutoKillBusinessEvent, InvisibleBusinessEvent, DefaultObjectGraphMember {

	/**
	 * Written as the "versionID" attribute by fillXMLElement; generateUpdateContainer accepts only
	 * "1.0", so both must change together.
	 */
	private static String version = "1.0";
	private static int counter = 0;

	public PlanningStartValueSynchronizer(@NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea) {
		super(timeLevel, financialArea);
	}

	public PlanningStartValueSynchronizer(LNElement node) {
		super(node);
	}

	/**
	 * The journal's unique event of this class decides the result: adding is allowed when there is
	 * none, or when it is this same object (equal object IDs), so re-adding is accepted but a
	 * second distinct event is refused.
	 */
	public boolean isAddToJournalAllowed(Journal journal) {
		BusinessEvent othBe = journal.getUniqueBusinessEvent(PlanningStartValueSynchronizer.class);
		return othBe == null || othBe.getObjectID() == getObjectID();
	}

	/**
	 * Always invisible in the Journal.
	 * 
	 * @return NIL Symbol
	 */
	@Override
	@NotNull
	public Symbol getSymbol() {
		return Symbol.NIL;
	}
	
	/**
	 * The container's ValueItems are newly built from the OIDs and values of the current booking
	 * entries. Editing them leaves the entries as they are until the container is applied through
	 * updateBookingHandler.
	 */
	@Override
	public PlanningStartValueSynchronizerDataContainer<PlanningStartValueSynchronizerDataContainer.ValueItem> generateDataContainer() {
		PlanningStartValueSynchronizerDataContainer<PlanningStartValueSynchronizerDataContainer.ValueItem> dataContainer 
			= new PlanningStartValueSynchronizerDataContainer<PlanningStartValueSynchronizerDataContainer.ValueItem>();
		super.fillDataContainer(dataContainer, getTimeLevel(), getFinancialArea());
		
		fillValueItems(dataContainer);
		
		return dataContainer;
	}

	public PermittedTimeLevelType getPermittedTimeLevelType() {
		return PermittedTimeLevelType.ONLY_PANNING;
	}

	protected boolean isClosable() {
		return false;
	}

	/**
	 * Delegates with a null filter.
	 */
	protected void updateBookingHandler(BusinessEventDataContainer dc, EntryUpdateHandler handler) {
		updateBookingHandler(dc, handler, null);
	}

	/**
	 * Events whose month range lies before the actual time level's month range produce no entries
	 * at all. Otherwise each item's valuation level OID is resolved and cast to
	 * ValuationLevelDelta, which selects the handler that receives that item's entry. A resolved
	 * object of another type would fail the cast.
	 */
	protected void updateBookingHandler(BusinessEventDataContainer dc, EntryUpdateHandler handler, BookingEntryFilter filter) {
		if(isBeforeActualTimeLevel()) {
			return;
		}

		PlanningStartValueSynchronizerDataContainer psvsDc = (PlanningStartValueSynchronizerDataContainer) dc;
		Iterator<PlanningStartValueSynchronizerDataContainer.ValueItem> valueItems = psvsDc.getValueItemIterator();
		while(valueItems.hasNext()) {
			PlanningStartValueSynchronizerDataContainer.ValueItem valueItem = valueItems.next();
			EntryUpdateHandler.BEHandler bookingEntryHandler = handler.getBEHandler(this, (ValuationLevelDelta) IdentifiableManager
					.current().getIdentifiableThrowRuntimeException(valueItem.getValuationLevelOID()));
			addValueItemEntry(bookingEntryHandler, valueItem);
		}
	}

	/**
	 * No counterpart is created when a journal asks for a new instance; callers get null.
	 */
	public BusinessEvent newInstance(Journal journal) {
		return null;
	}

	/**
	 * Copying into another journal is always refused by returning the INVALID_MONTHRANGE marker
	 * container.
	 */
	public BusinessEventDataContainer createCopyFor(Journal journal) {
		return BusinessEventDataContainer.INVALID_MONTHRANGE;
	}

	/**
	 * A change of the time level's month range never alters this event.
	 */
	protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange mr) {
		return BusinessEventDataContainer.NO_CHANGES;
	}
	
	/**
	 * The three arrays are parallel by index, so oldDd and newDd must be at least as long as
	 * targetAccountInfos. An item whose account is in set i gets decimalsChanged(oldDd[i],
	 * newDd[i]). For example, an account in set 1 with oldDd {2,2} and newDd {2,3} gives
	 * decimalsChanged(2,3). The container is returned even when nothing matched.
	 */
	public BusinessEventDataContainer decimalDigitsChanged(Set<Account>[] targetAccountInfos, int[] oldDd, int[] newDd) {
		PlanningStartValueSynchronizerDataContainer psvsDc = generateDataContainer();
		
		Iterator<PlanningStartValueSynchronizerDataContainer.ValueItem> valueItems = psvsDc.getValueItemIterator();
		while(valueItems.hasNext()) {
			PlanningStartValueSynchronizerDataContainer.ValueItem valueItem = valueItems.next();
			for(int i = 0; i < targetAccountInfos.length; i++) {
				for(Account targetAccount: targetAccountInfos[i]) {
					if(valueItem.getAccountOID() == targetAccount.getObjectID()) {
						valueItem.decimalsChanged(oldDd[i], newDd[i]);
					}
				}
			}
		}
		
		return psvsDc;
	}
	
	/**
	 * Any item whose account is in any of the given sets has its transaction type reset to 1501L.
	 * That is the value fillValueItems stores for entries without a transaction type, and
	 * addValueItemEntry turns it back into null. The category arguments do not influence the
	 * result, and the container is always returned.
	 */
	public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] accountsInfos, TransactionCategory[] oldCategories, 
			TransactionCategory newCategory) {
		PlanningStartValueSynchronizerDataContainer psvsDc = generateDataContainer();
		
		Iterator<PlanningStartValueSynchronizerDataContainer.ValueItem> valueItems = psvsDc.getValueItemIterator();
		while(valueItems.hasNext()) {
			PlanningStartValueSynchronizerDataContainer.ValueItem valueItem = valueItems.next();
			Account account = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueItem.getAccountOID());
			for(Set<Account> oldInfo: accountsInfos) {
				if(oldInfo.contains(account)) {
					if(valueItem.getTransactionTypeOID() != 1501L) {
						valueItem.setTransactionTypeOID(1501L);
					}
				}
			}
		}
		
		return psvsDc;
	}
	
	/**
	 * Matches by the resolved ValuationLevelDelta object rather than by OID. Returns NO_CHANGES
	 * when no item matched, so callers can tell that nothing needs applying.
	 */
	public BusinessEventDataContainer replaceValuationLevelDelta(Set deltasToReplace,
			ValuationLevelDelta deltaReplacement) {
		PlanningStartValueSynchronizerDataContainer psvsDc = generateDataContainer();
		
		boolean foundOID = false;
		Iterator<PlanningStartValueSynchronizerDataContainer.ValueItem> valueItems = psvsDc.getValueItemIterator();
		while(valueItems.hasNext()) {
			PlanningStartValueSynchronizerDataContainer.ValueItem valueItem = valueItems.next();
			ValuationLevelDelta valuationLevelDelta = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueItem.getValuationLevelOID());
			if(deltasToReplace.contains(valuationLevelDelta)) {
				valueItem.setValuationLevelOID(deltaReplacement.getObjectID());
				foundOID = true;
			}
		}
		
		return foundOID ? psvsDc : BusinessEventDataContainer.NO_CHANGES;
	}
	
	/**
	 * Besides switching the account OID, a matched item loses its transaction type (reset to
	 * 1501L). Returns NO_CHANGES when no item referred to a deleted account.
	 */
	public BusinessEventDataContainer replaceAccounts(Set deletedAccounts, Account replacement) {
		PlanningStartValueSynchronizerDataContainer psvsDc = generateDataContainer();
		
		boolean found = false;
		Iterator<PlanningStartValueSynchronizerDataContainer.ValueItem> valueItems = psvsDc.getValueItemIterator();
		while(valueItems.hasNext()) {
			PlanningStartValueSynchronizerDataContainer.ValueItem valueItem = valueItems.next();
			Account builtInAccount = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueItem.getAccountOID());
			if(deletedAccounts.contains(builtInAccount)) {
				found = true;
				valueItem.setAccountOID(replacement.getObjectID());
				valueItem.setTransactionTypeOID(1501L);
			}
		}
		
		return found ? psvsDc : BusinessEventDataContainer.NO_CHANGES;
	}
	
	/**
	 * Only the profit center OID is swapped; transaction type and other fields stay. Returns
	 * NO_CHANGES when nothing matched.
	 */
	public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> deletedProfitCenters, ProfitCenter replacement) {
		PlanningStartValueSynchronizerDataContainer psvsDc = generateDataContainer();
		
		boolean found = false;
		Iterator<PlanningStartValueSynchronizerDataContainer.ValueItem> valueItems = psvsDc.getValueItemIterator();
		while(valueItems.hasNext()) {
			PlanningStartValueSynchronizerDataContainer.ValueItem valueItem = valueItems.next();
			ProfitCenter profitCenter = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueItem.getProfitCenterOID());
			if(deletedProfitCenters.contains(profitCenter)) {
				found = true;
				valueItem.setProfitCenterOID(replacement.getObjectID());
			}
		}
		
		return found ? psvsDc : BusinessEventDataContainer.NO_CHANGES;
	}
	
	/**
	 * Nothing to do
	 */
	@Override
	public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper helper) {
	}

	@Override
	@NotNull
	public UIText getBusinessEventType() {
		return UIText.NIL;
	}

	@Override
	public String getDescription() {
		return "";
	}

	/**
	 * Adds no reasons, so this event never contributes anything that blocks killing it.
	 */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReason) {
	}

	/**
	 * Compares this event's month range with that of the time level model's actual time level,
	 * using MonthRange.before.
	 */
	private boolean isBeforeActualTimeLevel() {
		TimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
		return getTimeLevel().getMonthRange().before(actualTimeLevel.getMonthRange());
	}

	/**
	 * Resolves every OID of the item and adds one booking entry for it.
	 */
	private void addValueItemEntry(EntryUpdateHandler.BEHandler bookingEntryHandler, ValueItem valueItem) {
		// The effective date is the last day of the first month of this event's month range; a
		// range starting in March books on the last day of March.
		Date effectiveDate = LisaTimeUtil.toDate(getTimeLevel().getMonthRange().getFirstMonth().getLastDay());
		Account account = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueItem.getAccountOID());
		ProfitCenter profitCenter = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueItem.getProfitCenterOID());
		// 1501L maps back to "no transaction type", mirroring fillValueItems.
		TransactionType transactionType = valueItem.getTransactionTypeOID() == 1501L 
				? null : IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueItem.getTransactionTypeOID());
		LegalEntityPartnerItem partner = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueItem.getLegalEntityPartnerOID());
		
		// A FinancialArea given as profit center is replaced by its default profit center before
		// booking.
		if(profitCenter instanceof FinancialArea) {
			profitCenter = ((FinancialArea)profitCenter).getDefaultProfitCenter();
		}
		
		TransactionCurrency transactionCurrency = SummaRoot.current().getCurrencyFacade()
				.getTransactionCurrencyByByteID(valueItem.getTransactionCurrencyByteID());
		// A converter is attached only when the item carries target display-currency values;
		// otherwise null is passed and the handler gets no converter.
		CurrencyConverter currencyConverter = valueItem.containsTargetCurrencyValues() 
				? new FixedTargetValueCurrencyConverter(valueItem.getTargetDisplayCurrencyToValue()) : null;
	 
		bookingEntryHandler.addEntry(account, profitCenter, effectiveDate, transactionType, partner,
				valueItem.getValue(), currencyConverter, null, transactionCurrency, valueItem.isCarriedForwardOfTypeDelta());
	}
	
	/**
	 * The inverse of addValueItemEntry: a null transaction type becomes 1501L and a null partner
	 * becomes 4201L. The transaction currency is stored by byte ID.
	 */
	private void fillValueItems(PlanningStartValueSynchronizerDataContainer<ValueItem> dataContainer) {
		Iterator<BookingEntry> bookingEntries = EntryManager.getEntries(this);
		while(bookingEntries.hasNext()) {
			BookingEntry bookingEntry = bookingEntries.next();
			long transactionTypeOID = 1501L;
			if(bookingEntry.getTransactionType() != null) {
				transactionTypeOID = bookingEntry.getTransactionType().getObjectID();
			}
			long partnerOID = 4201L;
			if(bookingEntry.getLegalEntityPartnerItem() != null) {
				partnerOID = bookingEntry.getLegalEntityPartnerItem().getObjectID();
			}
			ValueItem valueItem = new ValueItem(bookingEntry.getAccount().getObjectID(),
					bookingEntry.getProfitCenter().getObjectID(), bookingEntry.getValuationLevel().getObjectID(),
					transactionTypeOID, partnerOID, bookingEntry.getTransactionCurrency().getByteID(),
					bookingEntry.isCarriedForwardOfTypeDelta(), bookingEntry.getValue());
			// Any converter present is assumed to be a FixedTargetValueCurrencyConverter; another
			// type would fail the cast. The item receives the converter's read-only map view.
			if(bookingEntry.getCurrencyConverter() != null) {
				valueItem.setTargetDisplayCurrencyToValue(((FixedTargetValueCurrencyConverter)bookingEntry.getCurrencyConverter())
						.getTargetValueByCurrencyMap());
			}
			dataContainer.addValueItem(valueItem);
		}
	}
	
	/**
	 * Writes one "ValueItem" element per booking entry, using the same 1501L/4201L replacements
	 * for a missing transaction type or partner as fillValueItems.
	 */
	@Override
	protected void fillXMLElement(LNElement bet) {
		bet.setAttribute("versionID", XMLUtil.toString(version));
		// Display currencies of the financial area's inactive conversions are collected once. They
		// are written as "newDisplayCurrencyOIDs" so the reader can compute their values from
		// stored cumulated values.
		List<CurrencyConversion> inactiveCurrencyConversions = getFinancialArea().getCurrencySupport().getInactiveCurrencyConversions();
		List<DisplayCurrency> newDisplayCurrencies = new ArrayList<DisplayCurrency>(inactiveCurrencyConversions.size());
		for(CurrencyConversion inactiveCurrencyConversion: inactiveCurrencyConversions) {
			newDisplayCurrencies.add(inactiveCurrencyConversion.getDisplayCurrency());
		}
		
		Iterator<BookingEntry> bookingEntries = EntryManager.getEntries(this);
		while(bookingEntries.hasNext()) {
			BookingEntry bookingEntry = bookingEntries.next();
			LNElement valueItemElement = new LNElement("ValueItem");
			long value = bookingEntry.getValue();

			long transactionTypeOID = 1501L;
			if(bookingEntry.getTransactionType() != null) {
				transactionTypeOID = bookingEntry.getTransactionType().getObjectID();
			}
			long partnerOID = 4201L;
			if(bookingEntry.getLegalEntityPartnerItem() != null) {
				partnerOID = bookingEntry.getLegalEntityPartnerItem().getObjectID();
			}
			valueItemElement.setAttribute("accountOID", XMLUtil.toString(bookingEntry.getAccount().getObjectID()));
			valueItemElement.setAttribute("profitCenterOID", XMLUtil.toString(bookingEntry.getProfitCenter().getObjectID()));
			valueItemElement.setAttribute("valuationLevelOID", XMLUtil.toString(bookingEntry.getValuationLevel().getObjectID()));
			valueItemElement.setAttribute("transactionTypeOID", XMLUtil.toString(transactionTypeOID));
			valueItemElement.setAttribute("legalEntityPartnerOID", XMLUtil.toString(partnerOID));
			// Unlike the data container, which uses the byte ID, the XML stores the transaction
			// currency's object ID; readTransactionCurrency reads it back.
			valueItemElement.setAttribute("transactionCurrencyOID", XMLUtil.toString(bookingEntry.getTransactionCurrency().getObjectID()));
			valueItemElement.setAttribute("value", XMLUtil.toString(value));
			// Written only when true; the reader defaults the missing attribute to false.
			if(bookingEntry.isCarriedForwardOfTypeDelta()) {
				valueItemElement.setAttribute("isCarriedForwardOfTypeDelta", XMLUtil.toString(true));
			}
			
			// The converter element is written only for user-defined transaction currencies, and
			// only when there is a converter or at least one inactive conversion.
			if(bookingEntry.getTransactionCurrency().isUserDefinedTransactionCurrency()
					&& ((bookingEntry.getCurrencyConverter() != null) || !newDisplayCurrencies.isEmpty())) {
				// may have a currency converter
				LNElement currencyConverterElement = new LNElement("CurrencyConverterElement");

				if(bookingEntry.getCurrencyConverter() != null) {
					FixedTargetValueCurrencyConverter currencyConverter
						= (FixedTargetValueCurrencyConverter)bookingEntry.getCurrencyConverter();
					// Only display currencies whose converted value differs from the transaction
					// value are written (see groupCurrencyOIDsByValue). readDisplayValues restores
					// the omitted ones with the transaction value.
					currencyConverter.writeDisplayValues(currencyConverterElement, bookingEntry.getTransactionCurrency(), 
							getFinancialArea().getCurrencySupport().getDisplayCurrenciesExcludingInactiveCurrencyConversions(bookingEntry.getTransactionCurrency()), value);
				}
				if(!newDisplayCurrencies.isEmpty()) {
					currencyConverterElement.setAttribute("newDisplayCurrencyOIDs", 
							SarahServerUtil.getCommaSeparatedOIDString(newDisplayCurrencies));
				}
				
				valueItemElement.addChild(currencyConverterElement);
			}

			bet.addChild(valueItemElement);
		}
	}
	
	/**
	 * Rebuilds a container from XML written by fillXMLElement. Any version other than "1.0" throws
	 * a RuntimeException.
	 */
	@Override
	public BusinessEventDataContainer generateUpdateContainer(LNElement xml) {
		PlanningStartValueSynchronizerDataContainer<PlanningStartValueSynchronizerDataContainer.ValueItem> dataContainer 
			= new PlanningStartValueSynchronizerDataContainer<PlanningStartValueSynchronizerDataContainer.ValueItem>();
		super.fillDataContainer(dataContainer, getTimeLevel(), getFinancialArea());
		
		String versionId = XMLUtil.getString(xml, "versionID");
		if(versionId.equals("1.0")) {
			// version 1 format
			SummaRoot.current().getValuationLevelModel();
			List<LNElement> valueItems = xml.getChildren("ValueItem");
			// mutable key for valueSourceKey calculation... can be reused
			MutableValueKey mutableValueKey = new MutableValueKey();
			for(LNElement valueItem: valueItems) {
				long accountOID = XMLRestoreContext.getObjectID(valueItem, "accountOID");
				// patch this value if a fake delta account maps to a retained earnings account
				if(DatabaseBalanceDeltaLegacyContext.getContext().getFakeDeltaAccountOIDToRetainedEarningsAccountOIDMap().get(accountOID) != null) {
					accountOID = DatabaseBalanceDeltaLegacyContext.getContext().getFakeDeltaAccountOIDToRetainedEarningsAccountOIDMap().get(accountOID);
				}
				accountOID = XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(accountOID).getObjectID();
				long profitCenterOID = XMLRestoreContext.getObjectID(valueItem, "profitCenterOID");
				long valuationLevelOID = XMLRestoreContext.getObjectID(valueItem, "valuationLevelOID");
				long transactionTypeOID = XMLRestoreContext.getObjectID(valueItem, "transactionTypeOID");
				long partnerOID = XMLRestoreContext.getObjectID(valueItem, "legalEntityPartnerOID");

				Account account = IdentifiableManager.current().getIdentifiableThrowRuntimeException(accountOID);
				mutableValueKey.setValueHolder(account);
				mutableValueKey.setFinancialValueHolder(IdentifiableManager.current().getIdentifiableThrowRuntimeException(profitCenterOID));
				mutableValueKey.setValuationLevel(IdentifiableManager.current().getIdentifiableThrowRuntimeException(valuationLevelOID));
				// Stored values are always read for the actual time level, not for this event's
				// own time level.
				mutableValueKey.setTimeLevel(SummaRoot.current().getTimeLevelModel().getActualTimeLevel());
				mutableValueKey.setLegalEntityPartner(IdentifiableManager.current().getIdentifiableThrowRuntimeException(partnerOID));
				// With 1501L the account's category supplies its default transaction group;
				// otherwise the stored type's group is used. Either way the key receives all type
				// OIDs of that group.
				TransactionGroup transactionGroup = transactionTypeOID == 1501L 
						? account.getTransactionCategory().getDefaultTransactionGroup() 
								: ((TransactionType)IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionTypeOID)).getTransactionGroup();
				mutableValueKey.setTransactionType(transactionGroup.getTransactionTypeOIDs());
				
				TransactionCurrency transactionCurrency = readTransactionCurrency(valueItem);
				mutableValueKey.setTransactionCurrency(transactionCurrency);
				
				long value = XMLUtil.getLong(valueItem, "value");
				
				boolean isCarriedForwardOfTypeDelta = XMLUtil.getBoolean(valueItem, "isCarriedForwardOfTypeDelta", false);
				// Carried-forward items read only the RETAINED_EARNINGS_TYPE_DELTA source group
				// and exclude nothing. Other items read the EMPTY group and exclude
				// ALL_AS_DEFAULT_VALUE_STORABLE.
				mutableValueKey.setValueSourceGroup(isCarriedForwardOfTypeDelta 
						? ValueSourceGroup.RETAINED_EARNINGS_TYPE_DELTA : ValueSourceGroup.EMPTY);
				mutableValueKey.setExcludeValueSources(isCarriedForwardOfTypeDelta
						? ValueSourceGroup.EMPTY :  ValueSourceGroup.ALL_AS_DEFAULT_VALUE_STORABLE);
				
				ValueItem valueItemObj = new ValueItem(accountOID, profitCenterOID, valuationLevelOID, transactionTypeOID, 
						partnerOID, transactionCurrency.getByteID(), isCarriedForwardOfTypeDelta, value);
				
				// A "CurrencyConverterElement" child is the format fillXMLElement writes; the
				// older "CurrencyConverter" child is handled in the else branch.
				LNElement currencyConverter12xElement = valueItem.getChild("CurrencyConverterElement");
				if(currencyConverter12xElement != null) {
					Map<Long, Long> displayCurrencyToValueMap = FixedTargetValueCurrencyConverter.readDisplayValues(currencyConverter12xElement, 
							getFinancialArea().getCurrencySupport().getDisplayCurrenciesIncludingInactiveCurrencyConversions(transactionCurrency), value);
					// The transaction currency's own display currency is dropped, since its value
					// is the item's plain value.
					displayCurrencyToValueMap.remove(transactionCurrency.getDisplayCurrency().getObjectID());
					List<Long> newDisplayCurrenciesOIDs = null;
					// The older "newTargetCurrencyOIDs" attribute holds legacy currency OIDs,
					// which need the facade's legacy mapping; without it an IllegalStateException
					// is thrown. Otherwise "newDisplayCurrencyOIDs" is read directly.
					if(XMLUtil.containsAttribute(currencyConverter12xElement, "newTargetCurrencyOIDs")) {
						// convert old currency oids to display oids
						List<Long> legacyOIDWithDuplicates = SarahServerUtil.getOIDListFromCommaSeparatedOIDString(
								XMLUtil.getString(currencyConverter12xElement, "newTargetCurrencyOIDs"));
						CurrencyFacade currencyFacade = SummaRoot.current().getCurrencyFacade();
						if(!currencyFacade.isLegacyCurrencyOIDMappingAvailable()) {
							throw new IllegalStateException("snh");
						}
						newDisplayCurrenciesOIDs = new ArrayList<Long>();
						for(Long legacyOID: legacyOIDWithDuplicates) {
							newDisplayCurrenciesOIDs.add(currencyFacade.legacyConvertCurrencyOIDToDisplayOID(legacyOID));
						}
					}
					else {
						newDisplayCurrenciesOIDs = SarahServerUtil.getOIDListFromCommaSeparatedOIDString(
								XMLUtil.getString(currencyConverter12xElement, "newDisplayCurrencyOIDs"));
					}
					// Values for newly listed display currencies are taken from the stored
					// cumulated value, overwriting any value read from the element.
					for(Long newDisplayCurrency: newDisplayCurrenciesOIDs) {
						mutableValueKey.setDisplayCurrency(IdentifiableManager.current().getIdentifiableThrowRuntimeException(newDisplayCurrency));
						displayCurrencyToValueMap.put(newDisplayCurrency, computeCumulatedValue(mutableValueKey));
					}
					valueItemObj.setTargetDisplayCurrencyToValue(displayCurrencyToValueMap);
				}
				else {
					// try to read old style "CurrencyConverter" target currency elements...
					LNElement currencyConverter11xElement = valueItem.getChild("CurrencyConverter");
					if(currencyConverter11xElement != null) {
						readTargetCurrencyValues(currencyConverter11xElement, valueItemObj, mutableValueKey);
					}
				}
				
				dataContainer.addValueItem(valueItemObj);
			}
		}
		else {
			throw new RuntimeException("Unknown Version: " + versionId);
		}
		
		return dataContainer;
	}
	
	/**
	 * Falls back to the financial area's default transaction currency when the element has no
	 * "transactionCurrencyOID" attribute.
	 */
	private TransactionCurrency readTransactionCurrency(LNElement valueItem) {
		long transactionCurrencyOID;
		if(XMLUtil.containsAttribute(valueItem, "transactionCurrencyOID")) {
			transactionCurrencyOID = XMLRestoreContext.getObjectID(valueItem, "transactionCurrencyOID");
		}
		else {
			transactionCurrencyOID = getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency().getObjectID();
		}

		return (TransactionCurrency)IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionCurrencyOID);
	}
	
	/**
	 * Reads legacy "TargetValue" children. Each needs the legacy OID mapping, otherwise an
	 * IllegalStateException is thrown.
	 */
	private void readTargetCurrencyValues(LNElement currencyConverter, ValueItem dataItem, MutableValueKey valueKey) {
		if(currencyConverter != null) {
			List<LNElement> targetValueElements = currencyConverter.getChildren("TargetValue");
			for(LNElement targetValue: targetValueElements) {
				if(!SummaRoot.current().getCurrencyFacade().isLegacyCurrencyOIDMappingAvailable()) {
					throw new IllegalStateException("snh: no legacy mapping available!");
				}
				long legacyTargetDisplayCurrencyByteID = XMLUtil.getLong(targetValue, "targetCurrencyOID");
				long targetCurrencyByteID = SummaRoot.current().getCurrencyFacade().legacyConvertCurrencyOIDToDisplayOID(legacyTargetDisplayCurrencyByteID);
				valueKey.setDisplayCurrency(IdentifiableManager.current().getIdentifiableThrowRuntimeException(targetCurrencyByteID));
				boolean isIgnorableNewlyActivatedCurrency = XMLUtil.getBoolean(targetValue, "newlyActivated", false);
				// Only the first value per display currency is kept; later duplicates for the same
				// currency are skipped.
				if(dataItem.getTargetDisplayCurrencyToValue() == null || dataItem.getTargetDisplayCurrencyToValue().get(targetCurrencyByteID) == null) {
					long targetCurrencyValue;
					// Entries flagged "newlyActivated" ignore their stored target value and use
					// the cumulated stored value instead.
					if(isIgnorableNewlyActivatedCurrency) {
						targetCurrencyValue = computeCumulatedValue(valueKey);
						dataItem.addTargetCurrencyValue(targetCurrencyByteID, targetCurrencyValue);
					}
					else {
						targetCurrencyValue = XMLUtil.getLong(targetValue, "targetValue");
						dataItem.addTargetCurrencyValue(targetCurrencyByteID, targetCurrencyValue);
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the key at the current transaction's revision. It takes the cumulated value at the
	 * position of this event's first month within the actual time level's month range.
	 */
	private long computeCumulatedValue(MutableValueKey valueKey) {
		MonthRange beforeActualTimeLevelMR = getTimeLevel().getMonthRange();
		return LNValueStorage.current().getValue(Transaction.current().getRevision(), valueKey)
				.getCumulatedValue(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange().indexOf(beforeActualTimeLevelMR.getFirstMonth()));
	}
	
	public PlanningStartValueSynchronizer(LogConstructorElement element) {
		super(element);
	}
	
	public PlanningStartValueSynchronizer(InstanceConstructorElement element) {
		super(element);
	}
	
	/**
	 * A currency converter whose result per display currency is fixed at creation and does not
	 * depend on the transaction amount.
	 */
	public static class FixedTargetValueCurrencyConverter extends DefaultPersistentObject 
			implements CurrencyConverter, DefaultObjectGraphMember {

		/**
		 * Keys are display currency object IDs; values are the fixed amounts.
		 */
		private PersistentMap<Long, Long> targetValueByCurrencyMap;
		
		/**
		 * Entries are copied into a new persistent map, so later changes to the argument do not
		 * reach the converter.
		 */
		public FixedTargetValueCurrencyConverter(Map<Long, Long> targetValueByCurrency) {
			super();
			this.targetValueByCurrencyMap = new PersistentHashMap<Long, Long>();
			this.targetValueByCurrencyMap.putAll(targetValueByCurrency);
		}
		
		/**
		 * Read-only view; callers cannot write through it.
		 */
		public Map<Long, Long> getTargetValueByCurrencyMap() {
			return Collections.unmodifiableMap(targetValueByCurrencyMap);
		}
		
		// the transaction currency value and the transaction currency are not used in this converter
		@Override
		public long calculateDisplayValue(long transactionCurrencyValue, TransactionCurrency transactionCurrency,
				DisplayCurrency displayCurrency) {
			// A display currency missing from the map yields 0, not the transaction value. With a
			// map {7→500}, currency 7 gives 500 and any other gives 0.
			Long targetValue = targetValueByCurrencyMap.get(displayCurrency.getObjectID());
			return targetValue != null ? targetValue : 0L;
		}
		
		/**
		 * Two converters are equal when their maps hold the same entries; hashCode follows the map
		 * accordingly.
		 */
		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			if(!(obj instanceof FixedTargetValueCurrencyConverter)) {
				return false;
			}

			FixedTargetValueCurrencyConverter other = (FixedTargetValueCurrencyConverter) obj;
			return targetValueByCurrencyMap.equals(other.targetValueByCurrencyMap);
		}
		
		@Override
		public int hashCode() {
			return targetValueByCurrencyMap.hashCode();
		}

		/**
		 * Writes one "DisplayValueElement" per distinct value, listing its currencies
		 * comma-separated. With a transaction value of 100, A and B at 120 and C at 100, one
		 * element value=120 currencies "A,B" is written and C is omitted.
		 */
		void writeDisplayValues(
				LNElement displayValueElement, TransactionCurrency transactionCurrency,
				Set<DisplayCurrency> displayCurrencies, long transactionCurrencyValue) {
			Map<Long, List<Long>> groupedCurrencyOIDs = groupCurrencyOIDsByValue(transactionCurrency, displayCurrencies, transactionCurrencyValue);
			for(Map.Entry<Long, List<Long>> entry: groupedCurrencyOIDs.entrySet()) {
				LNElement dve = new LNElement("DisplayValueElement");
				dve.setAttribute("value", XMLUtil.toString(entry.getKey()));
				dve.setAttribute("currencies", CollectionUtil.buildListString(entry.getValue(), ","));
				displayValueElement.addChild(dve);
			}
		}

		/**
		 * Returns a mutable map, which generateUpdateContainer later edits. When no
		 * "DisplayValueElement" children exist, "TargetValue" children are read instead and their
		 * OIDs go through the legacy conversion.
		 */
		static Map<Long, Long> readDisplayValues(
				LNElement dve, Set<DisplayCurrency> currentTargetCurrencies, long transactionCurrencyValue) {
			Map<Long, Long> result = new HashMap<Long, Long>();
			
			// versions support
			List<LNElement> displayValues = dve.getChildren("DisplayValueElement");
			boolean multipleConversion = false;
			if(displayValues.isEmpty()) {
				displayValues = dve.getChildren("TargetValue");
				multipleConversion = true;
			}
			
			for(LNElement displayValueElement: displayValues) {
				long value = XMLUtil.getLong(displayValueElement, "value");
				// Each comma-separated piece is parsed with Long.valueOf, which throws
				// NumberFormatException on non-numeric text.
				String[] currencyOIDStrings = XMLUtil.getString(displayValueElement, "currencies").split(",");
				for(String currencyOIDString: currencyOIDStrings){
					Long currenyOID = Long.valueOf(currencyOIDString);
					if(multipleConversion) {
						currenyOID = SummaRoot.current().getCurrencyFacade().legacyConvertCurrencyOIDToDisplayOID(currenyOID);
					}
					result.put(currenyOID, value);
				}
			}
			
			// Currencies omitted on write because they equalled the transaction value are filled
			// back in with that value.
			for(DisplayCurrency displayCurrency: currentTargetCurrencies) {
				if(!result.containsKey(displayCurrency.getObjectID())) {
					result.put(displayCurrency.getObjectID(), transactionCurrencyValue);
				}
			}
			return result;
		}
		
		/**
		 * Because calculateDisplayValue yields 0 for currencies not in the map, such currencies
		 * are grouped under 0 unless the transaction value itself is 0.
		 */
		private Map<Long, List<Long>> groupCurrencyOIDsByValue(TransactionCurrency transactionCurrency, 
				Set<DisplayCurrency> displayCurrencies, long transactionCurrencyValue) {
			Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
			for(DisplayCurrency displayCurrency: displayCurrencies) {
				long calculatedValue = calculateDisplayValue(transactionCurrencyValue, transactionCurrency, displayCurrency);
				if(calculatedValue == transactionCurrencyValue) {
					continue;
				}
				result.computeIfAbsent(calculatedValue, k -> new ArrayList<Long>()).add(displayCurrency.getObjectID());
			}
			return result;
		}

		/**
		 * Index-based field access for the persistence layer. Index 0 is the only field, matching
		 * _ln_getFieldCount, and any other index throws IllegalStateException.
		 */
		public Object _ln_getFieldValue(int index) {
			switch(index) {
				case 0:
					return targetValueByCurrencyMap;
				default:
					break;
			}
			throw new IllegalStateException("wrong index: " + index);
		}

		@SuppressWarnings("unchecked")
		public void _ln_setFieldValue(int index, Object value) {
			switch(index) {
				case 0:
					targetValueByCurrencyMap = (PersistentMap<Long, Long>) value;
					return;
				default:
					break;
			}
			throw new IllegalStateException("wrong index: " + index);
		}

		@Override
		public int _ln_getFieldCount() {
			return 1;
		}

		public String _ln_getFieldName(int index) {
			switch(index) {
				case 0:
					return "targetValueByCurrencyMap";
				default:
					break;
			}
			throw new IllegalStateException("wrong index: " + index);
		}

		/**
		 * The single field is not swapped, so readSwapFieldValue and writeSwapFieldValue do not
		 * apply to it.
		 */
		public boolean _ln_isSwappedField(int index) {
			switch(index) {
				case 0:
					return false;
				default:
					break;
			}
			throw new IllegalStateException("wrong index: " + index);
		}

		// field access through the change manager of the given transaction
		private Object readFieldValue(int index, Transaction transaction) {
			return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
		}

		private void writeFieldValue(Object value, int index, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
		}

		// swapped field data is stored after the fields of the superclass
		private Object readSwapFieldValue(int index, Transaction transaction) {
			return transaction.readSwapData(this, index + super._ln_getFieldCount());
		}

		private void writeSwapFieldValue(Object value, int index, Transaction transaction) {
			transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
		}

		public FixedTargetValueCurrencyConverter(LogConstructorElement element) {
			super(element);
		}

		public FixedTargetValueCurrencyConverter(InstanceConstructorElement element) {
			super(element);
		}
	}
}

/*
 * Holds one partner-account consolidation business event: a main type, base and target valuation
 * levels, an optional profit center, a transaction currency, a list of periods stored as strings,
 * a list of unit combinations, three deferred-tax booking details and two flags. It turns that
 * state into booking entries. Every own field is read and written through the transaction's change
 * manager, using indexes offset past the ten inherited slots, and the _ln_ methods expose the same
 * slots to the persistence layer. Edits arrive as a data container: updateBookingHandler first
 * applies it in updateFromContainer and then rebuilds bookings in registerBookingEntries, per
 * period and combination. XML restore and fillXMLElement round-trip the same state under a version
 * attribute. Copying to another journal and fitting to a time level both cut the periods down to
 * their intersection with a month range.
 */
package com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBE;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationDBStatisticsUtil;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.entry.DefaultConsolidationValueEntry;
import com.calnolio.summa.database.model.legalconsolidation.entry.ExtendedConsolidationValueEntry;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.ArrayUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Also listens to its optional config object, so it can drop the config when that object is
 * killed. It reports its base valuation level and each combination's subjects to killing veto
 * sets, and gives combination-based value descriptions for its own booking entries.
 */
public class PartnerAccountConsolidationBE extends TaskableBusinessEvent
		implements LegalConsolidationCancellationBE, KillingVetoer, PersistentListener, ValueDescriptionUtil.ValueDescriptionHolder, DefaultObjectGraphMember {

	/**
	 * Written as the version attribute by fillXMLElement. restoreFromXml accepts only elements
	 * whose version attribute equals this value and throws for anything else.
	 */
	private static String currentVersion = "version_2";

	/**
	 * These instance fields are only the storage that the persistence layer reaches through
	 * _ln_getFieldValue and _ln_setFieldValue. Code in this class reads and writes them with
	 * readField and writeField and the matching index constant, never directly.
	 */
	private ConsolidationMainType consolidationMainType;

	private PartnerAccountConsolidationConfig config;

	private ValuationLevel baseValuationLevel;

	private ValuationLevelDelta targetValuationLevel;

	private ProfitCenter profitCenter;

	private TransactionCurrency transactionCurrency;

	private PersistentList<String> persistentPeriods;

	private PersistentList<ConsolidationBECombination> combinationList;

	private boolean useDeferredTaxes;

	private ExtendedBookingDataDetail deferredTaxesBalanceOrDebit;

	private ExtendedBookingDataDetail deferredTaxesBalanceCredit;

	private ExtendedBookingDataDetail deferredTaxesDelta;

	private boolean consolidateEveryMonth;

	private boolean useBookingLogicUntil80;

	/**
	 * Each index after this one is the previous index plus one, so mainTypeIndex through
	 * bookingLogicUntil80Index run from 0 to 13 in declaration order. That order must match the
	 * switch cases in the _ln_ methods. For example, bookingLogicUntil80Index is 13, which is
	 * absolute slot 23.
	 */
	private static int mainTypeIndex = 0;

	private static int configIndex = mainTypeIndex + 1;

	private static int baseLevelIndex = configIndex + 1;

	private static int targetLevelIndex = baseLevelIndex + 1;

	private static int profitCenterIndex = targetLevelIndex + 1;

	private static int currencyIndex = profitCenterIndex + 1;

	private static int periodsIndex = currencyIndex + 1;

	private static int combinationsIndex = periodsIndex + 1;

	private static int useDeferredTaxesIndex = combinationsIndex + 1;

	private static int deferredBalanceOrDebitIndex = useDeferredTaxesIndex + 1;

	private static int deferredBalanceCreditIndex = deferredBalanceOrDebitIndex + 1;

	private static int deferredDeltaIndex = deferredBalanceCreditIndex + 1;

	private static int consolidateEveryMonthIndex = deferredDeltaIndex + 1;

	private static int bookingLogicUntil80Index = consolidateEveryMonthIndex + 1;

	/**
	 * Evaluates to 14. That lies outside the cases the _ln_ switches handle and outside the 24
	 * slots reported by _ln_getFieldCount.
	 */
	private static int spareIndex5 = bookingLogicUntil80Index + 1;

	/**
	 * Creates empty period and combination lists, three fresh deferred-tax details and a false
	 * value for the booking-logic flag. It then registers change event 1005 and tells the legal
	 * consolidation manager that a posting was created at the current instant. Main type,
	 * valuation levels, currency and the other flags stay unset until updateFromContainer writes
	 * them. generateDataContainer and fillXMLElement dereference several of those values, so they
	 * need that update first.
	 */
	public PartnerAccountConsolidationBE(@NotNull TimeLevel aTimeLevel, @NotNull AccountingArea aFinancialArea) {
		super(aTimeLevel, aFinancialArea);
		final Transaction transaction = Transaction.current();
		// Both lists are assigned directly rather than through writeField. Later code only changes
		// them in place (clear, add), so the same list objects stay attached.
		persistentPeriods = new PersistentArrayList<String>();
		combinationList = new PersistentArrayList<ConsolidationBECombination>();

		writeField(new ExtendedBookingDataDetail(), deferredBalanceOrDebitIndex, transaction);
		writeField(new ExtendedBookingDataDetail(), deferredBalanceCreditIndex, transaction);
		writeField(new ExtendedBookingDataDetail(), deferredDeltaIndex, transaction);
		writeField(false, bookingLogicUntil80Index, transaction);

		ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
		SummaRoot root = SummaRoot.current();
		LegalConsolidationManager manager = root.getLegalConsolidationManager();
		manager.postingCreated(Instant.now());
	}

	/**
	 * Sets up the same defaults as the creating constructor before restoring from XML, because the
	 * restore writes some slots only in some cases. The credit detail, for example, is read only
	 * for liabilities consolidations, so other types keep the empty detail created here.
	 * Afterwards the object id is reported to the statistics helper as an imported posting.
	 */
	public PartnerAccountConsolidationBE(LNElement anElement) {
		super(anElement);
		final Transaction transaction = Transaction.current();
		persistentPeriods = new PersistentArrayList<String>();
		combinationList = new PersistentArrayList<ConsolidationBECombination>();

		writeField(new ExtendedBookingDataDetail(), deferredBalanceOrDebitIndex, transaction);
		writeField(new ExtendedBookingDataDetail(), deferredBalanceCreditIndex, transaction);
		writeField(new ExtendedBookingDataDetail(), deferredDeltaIndex, transaction);
		writeField(false, bookingLogicUntil80Index, transaction);

		this.restoreFromXml(anElement);
		LegalConsolidationDBStatisticsUtil.postingImported(getObjectID());
	}

	/*
	 * - For consolidations other than liabilities consolidations, this method
	 * always returns null. - For liabilities consolidations, this is the month
	 * following the final period.
	 * 
	 * @return Specifies the last month that a cancellation must be assigned to,
	 * or null.
	 */
	@Override
	public Month getCancellationMonth() {
		final Transaction transaction = Transaction.current();
		if (readField(mainTypeIndex, transaction) != ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
			return null;
		}
		Period periods[] = this.getPeriods();
		if (periods.length == 0) {
			return null;
		}
		// Assumes the last stored period is a Month and steps one month past it. For example,
		// periods ending in March give April.
		return ((Month) periods[periods.length - 1]).createMonth(1);
	}

	@Override
	public void addCancellationBookings(Month targetMonth, CancellationBE.Handler aBookingHandler) {
		final Transaction transaction = Transaction.current();
		SchukoWizardBookingHandler schukoBookingHandler = new SchukoWizardBookingHandler(this, aBookingHandler);
		// Steps back one month, so a month produced by getCancellationMonth lands on the last
		// period again. For example, periods ending in March give April as the cancellation month,
		// and bookings are then made for March.
		targetMonth = targetMonth.createMonth(-1);

		// A deferred-tax booker is built only when deferred taxes are enabled. Otherwise it stays
		// null, and the loop below skips the tax bookings.
		CombinationDeferredTaxesBooker deferredTaxesBooker = (((Boolean) readField(useDeferredTaxesIndex, transaction)).booleanValue()
				? new CombinationDeferredTaxesBooker(this,
						(ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction),
						(ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction),
						(ExtendedBookingDataDetail) readField(deferredDeltaIndex, transaction),
						schukoBookingHandler, getProfitCenterForBooking())
				: null);
		// Passes true as the second argument for every combination. That is the same value
		// registerBookingEntries uses for its cancellation pass of liabilities consolidations.
		for (ConsolidationBECombination cbc : combinationList) {
			cbc.bookLiabilitiesConsolidation(schukoBookingHandler, true, targetMonth, this,
					((Boolean) readField(bookingLogicUntil80Index, transaction)).booleanValue());
			if (deferredTaxesBooker != null) {
				deferredTaxesBooker.book(true, targetMonth, null, cbc,
						(Boolean) readField(bookingLogicUntil80Index, transaction));
			}
		}
	}

	// ~~ BusinessEvent ~~//

	@Override
	public BusinessEvent.PermittedTimeLevelType getPermittedTimeLevelType() {
		return BusinessEvent.PermittedTimeLevelType.ACTUAL_AND_PLANNING;
	}

	@Override
	public ValuationLevelDelta getBookingValuationLevel() {
		final Transaction transaction = Transaction.current();
		return (ValuationLevelDelta) readField(targetLevelIndex, transaction);
	}

	@Override
	public BusinessEventDataContainer decimalDigitsChanged(Set[] changedSet, int[] oldQuantityDigits,
			int[] oldAmountDigits) {
		return BusinessEventDataContainer.DEFAULT;
	}

	@Override
	public BusinessEventDataContainer replaceValuationLevelDelta(Set q, ValuationLevelDelta vl) {
		final Transaction transaction = Transaction.current();
		// Throws with the current target in the message when q does not contain it. A normal
		// return therefore always ends with vl written as the new target.
		if (!q.contains(readField(targetLevelIndex, transaction))) {
			throw new RuntimeException("my target is: " + (ValuationLevelDelta) readField(targetLevelIndex, transaction));
		}
		if (q.contains(readField(targetLevelIndex, transaction))) {
			writeField(vl, targetLevelIndex, transaction);
		}
		return BusinessEventDataContainer.DEFAULT;
	}

	@Override
	public String getValueDescription(@NotNull BookingEntry anEntry) {
		// Only entries that belong to this event get a description, found among the combinations.
		// Entries of any other event yield null.
		if (Util.equals(anEntry.getBusinessEvent(), this)) {
			return ValueDescriptionUtil.findValueDescription(anEntry, combinationList);
		}

		return null;
	}

	@Override
	public BusinessEventDataContainer replaceAccounts(Set<Account> accountsToReplace, Account accountToUse) {
		final Transaction transaction = Transaction.current();
		boolean changed = false;
		// The call comes before "|| changed", so every combination and every detail is processed.
		// Putting the flag first would short-circuit and skip the remaining replacements once one
		// had succeeded.
		for (ConsolidationBECombination combination : combinationList) {
			changed = combination.replaceAccounts2(accountsToReplace, accountToUse) || changed;
		}
		changed = ((ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction))
				.replaceAccounts(accountsToReplace, accountToUse) || changed;
		changed = ((ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction))
				.replaceAccounts(accountsToReplace, accountToUse) || changed;
		changed = ((ExtendedBookingDataDetail) readField(deferredDeltaIndex, transaction))
				.replaceAccounts(accountsToReplace, accountToUse) || changed;
		// Returns DEFAULT when any combination or detail changed an account, and NO_CHANGES
		// otherwise.
		if (changed) {
			return BusinessEventDataContainer.DEFAULT;
		}
		return BusinessEventDataContainer.NO_CHANGES;
	}

	@Override
	public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> aList, ProfitCenter aCenterToAssign) {
		final Transaction transaction = Transaction.current();
		// A stored profit center that is in the set is replaced by aCenterToAssign, which may
		// itself be null.
		if (readField(profitCenterIndex, transaction) != null && aList.contains(readField(profitCenterIndex, transaction))) {
			setProfitCenter(aCenterToAssign);
			return BusinessEventDataContainer.DEFAULT;
		}

		// With no stored profit center, the method reports a change whenever the set holds the
		// default profit center of its own area. Nothing is written in that case.
		if (readField(profitCenterIndex, transaction) == null && hasDefaultProfitCenter(aList)) {
			return BusinessEventDataContainer.DEFAULT;
		}

		return BusinessEventDataContainer.NO_CHANGES;
	}

	@Override
	public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] anAccounts,
			TransactionCategory[] alternativeCategory, TransactionCategory aSelectedCategory) {
		final Transaction transaction = Transaction.current();
		// The helper re-checks the stored transaction type of the balance/debit and credit details
		// against their bookable accounts. Each combination then applies the same helper to its
		// own entries.
		TransactionTypeChangeHelper helper = new TransactionTypeChangeHelper(anAccounts, aSelectedCategory);
		((ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction))
				.setTransactionType(helper.validateTransactionType(((ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction)).getBookableAccount(),
						((ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction)).getTransactionType()));
		((ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction))
				.setTransactionType(helper.validateTransactionType(((ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction)).getBookableAccount(),
						((ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction)).getTransactionType()));

		for (ConsolidationBECombination cbc : combinationList) {
			cbc.transactionCategoryChange(helper);
		}

		return BusinessEventDataContainer.DEFAULT;
	}

	@Override
	public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper aHelper) {
		final Transaction transaction = Transaction.current();
		// Liabilities consolidations validate both template difference accounts, all unit and
		// difference entry accounts, and the two deferred balance details for general and sub
		// ledger, but the delta detail for sub ledger only. Other types check only the debit
		// template and the entry accounts, all for sub ledger only, and skip the deferred details.
		if (readField(mainTypeIndex, transaction) == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
			for (ConsolidationBECombination cbc : combinationList) {
				aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
						cbc.getTemplateDifferenceOrDebit());
				aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
						cbc.getTemplateDifferenceCredit());

				for (DefaultConsolidationValueEntry unit : cbc.getConsolidationUnit1Entries()) {
					aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, unit.getAccount());
				}
				for (DefaultConsolidationValueEntry unit : cbc.getConsolidationUnit2Entries()) {
					aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, unit.getAccount());
				}

				for (Iterator<ExtendedConsolidationValueEntry> it = cbc.iterateDifferenceEntries(); it.hasNext();) {
					ExtendedConsolidationValueEntry entry = it.next();
					aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, entry.getAccount());
				}
			}
			aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
					(ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction));
			aHelper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
					(ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction));
			aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
					(ExtendedBookingDataDetail) readField(deferredDeltaIndex, transaction));
		} else {
			for (ConsolidationBECombination cbc : combinationList) {
				aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
						cbc.getTemplateDifferenceOrDebit());

				for (DefaultConsolidationValueEntry unit : cbc.getConsolidationUnit1Entries()) {
					aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, unit.getAccount());
				}
				for (DefaultConsolidationValueEntry unit : cbc.getConsolidationUnit2Entries()) {
					aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, unit.getAccount());
				}

				for (Iterator<ExtendedConsolidationValueEntry> it = cbc.iterateDifferenceEntries(); it.hasNext();) {
					ExtendedConsolidationValueEntry entry = it.next();
					aHelper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, entry.getAccount());
				}
			}
		}
	}

	@Override
	public TransactionCurrency getTransactionCurrency() {
		final Transaction transaction = Transaction.current();
		return (TransactionCurrency) readField(currencyIndex, transaction);
	}

	@Override
	public BusinessEventDataContainer generateDataContainer() {
		// Builds a full snapshot for the client. Base level, target level and currency are
		// dereferenced, so they must be set. The profit center may be null, the config is added
		// only when present, and each combination container is built with the current period list.
		final Transaction transaction = Transaction.current();
		PartnerAccountConsolidationBEDataContainer container = new PartnerAccountConsolidationBEDataContainer();
		super.fillDataContainer(container, this.getTimeLevel(), this.getFinancialArea());
		container.setConsolidationMainType((ConsolidationMainType) readField(mainTypeIndex, transaction));
		container.setBaseValuationLevel(((ValuationLevel) readField(baseLevelIndex, transaction)).createIdentifiableView());
		container.setTargetValuationLevel(
				((ValuationLevelDelta) readField(targetLevelIndex, transaction)).createIdentifiableView());
		container.setProfitCenter(SarahServerUtil.createIdentifiableViewOrNull((ProfitCenter) readField(profitCenterIndex, transaction)));
		container.setTransactionCurrency(((TransactionCurrency) readField(currencyIndex, transaction)).createIdentifiableView());
		container.setPeriods(this.getPeriods());
		container.setUseDeferredTaxes((Boolean) readField(useDeferredTaxesIndex, transaction));
		container.setDeferredTaxesBalanceOrDebit(
				((ExtendedBookingDataDetail )(readField(deferredBalanceOrDebitIndex, transaction))).createContainer());
		container.setDeferredTaxesBalanceCredit(
				((ExtendedBookingDataDetail )(readField(deferredBalanceCreditIndex, transaction))).createContainer());
		container.setDeferredTaxesDelta(((ExtendedBookingDataDetail )(readField(deferredDeltaIndex, transaction))).createContainer());
		container.setConsolidateEveryMonth((Boolean) readField(consolidateEveryMonthIndex, transaction));
		container.setUseBookingLogicUntil80((Boolean) readField(bookingLogicUntil80Index, transaction));
		if (readField(configIndex, transaction) != null) {
			container.setConfig(((PartnerAccountConsolidationConfig) readField(configIndex, transaction))
					.createLegalConsolidationConfigTreeDataNode());
		}

		for (ConsolidationBECombination cbc : combinationList) {
			container.addCombination(cbc.createContainer3(this.getPeriods()));
		}
		return container;
	}

	@Override
	public BusinessEvent newInstance(Journal targetJournal) {
		// Creates an empty event on the target journal's time level and area and copies only the
		// media document, under the new object id. The remaining state comes through a data
		// container, as in createCopyFor.
		PartnerAccountConsolidationBE result = new PartnerAccountConsolidationBE(targetJournal.getTimeLevel(),
				(AccountingArea) targetJournal.getFinancialArea());
		result.setPersistentMediaDocument(
				PersistentMediaDocument.createCopy(getPersistentMediaDocument(), result.getObjectID()));
		return result;
	}

	@Override
	public BusinessEventDataContainer createCopyFor(Journal targetJournal) {
		final Transaction transaction = Transaction.current();
		// Rejects copies between planning and actual time levels, in either direction, and copies
		// into another financial area.
		if (this.getTimeLevel() instanceof PlanningTimeLevel && targetJournal.getTimeLevel() instanceof ActualTimeLevel
				|| this.getTimeLevel() instanceof ActualTimeLevel
						&& targetJournal.getTimeLevel() instanceof PlanningTimeLevel) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}

		if (!this.getFinancialArea().equals(targetJournal.getFinancialArea())) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}

		Period[] myPeriods = this.getPeriods();
		// Requires at least one stored period. With none, the index is -1 and the array access
		// throws.
		Period lastPeriod = myPeriods[myPeriods.length - 1];

		MonthRange destJournalRange = targetJournal.getTimeLevel().getUsableMonthRange();

		// Without monthly consolidation, the last period must not lie after the target's usable
		// range; with it, a partial overlap is enough. For example, periods January to June copied
		// into a journal ending in April are rejected when monthly consolidation is off. When it
		// is on, they are copied trimmed to the months that fall in the range.
		if (!((Boolean) readField(consolidateEveryMonthIndex, transaction)) && lastPeriod.after(destJournalRange.getLastMonth())) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}

		Period[] intersectedPeriods = intersectPeriods(destJournalRange);
		if (intersectedPeriods.length == 0) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		} else {
			PartnerAccountConsolidationBEDataContainer container = (PartnerAccountConsolidationBEDataContainer) this
					.generateDataContainer();
			container.fitToMonthRange(intersectedPeriods);
			return container;
		}
	}

	@Override
	@NotNull
	public UIText getBusinessEventType() {
		return UIText.DE("Assistent");
	}

	@Override
	public String[] getDPSectionJavaClassNamesForTaskView() {
		// Fully qualified name of the client section that shows this event in the task view. It is
		// returned as a one-element array.
		String clientClassName = "com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation.PartnerAccountConsolidationBEDPSection";
		return new String[] { clientClassName };
	}

	@Override
	public ProfitCenter getProfitCenterForBooking() {
		final Transaction transaction = Transaction.current();
		return (ProfitCenter) readField(profitCenterIndex, transaction);
	}

	// ********************//
	// PersistentListener //
	// ********************//

	@Override
	public void register(ListenerRegistrationHelper aHelper) {
		// Subscribes to the config, when one is set, so that subjectKilled is called when the
		// config is killed.
		final Transaction transaction = Transaction.current();
		if (readField(configIndex, transaction) != null) {
			aHelper.register((PartnerAccountConsolidationConfig) readField(configIndex, transaction));
		}
	}

	@Override
	public void subjectKilled(PersistentListenerSubject aModificableObject) {
		final Transaction transaction = Transaction.current();
		// Compares by identity. Only the stored config object is cleared; notifications from other
		// subjects change nothing.
		if (readField(configIndex, transaction) == aModificableObject) {
			// set config to standard meaning
			writeField(null, configIndex, transaction);
		}
	}

	// ********************//
	// KillingVetoer //
	// ********************//

	@Override
	public void fillKillingVetos(KillingVetoableSet killableSet) {
		final Transaction transaction = Transaction.current();
		// Only the base valuation level is added directly. Each combination then adds its own
		// subjects.
		killableSet.add((ValuationLevel) readField(baseLevelIndex, transaction));
		for (ConsolidationBECombination combination : combinationList) {
			combination.fillKillingVetoerSubjects(killableSet);
		}
	}

	@Override
	public boolean hasUserReadPermission(PermissionStore permissionStore) {
		final Transaction transaction = Transaction.current();
		// Read permission needs the profit center, the base level, the target level and the
		// inherited checks to grant access, in that order. The first check that fails returns
		// false.
		if (!BusinessEventPermissionUtil.grantsProfitCenter(this, (ProfitCenter) readField(profitCenterIndex, transaction), permissionStore, false)) {
			return false;
		}
		if (!BusinessEventPermissionUtil.grantsValuationLevel((ValuationLevel) readField(baseLevelIndex, transaction), permissionStore, false)) {
			return false;
		}

		if (!BusinessEventPermissionUtil.grantsValuationLevel((ValuationLevelDelta) readField(targetLevelIndex, transaction), permissionStore, false)) {
			return false;
		}

		if (!super.hasUserReadPermission(permissionStore)) {
			return false;
		}

		return true;
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		return Symbol.BUSINESSEVENT_WIZARD;
	}

	@Override
	protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange range) {
		final Transaction transaction = Transaction.current();
		Period[] myPeriods = this.getPeriods();
		// Like createCopyFor, this needs at least one stored period.
		Period lastPeriod = myPeriods[myPeriods.length - 1];
		MonthRange timeLevelRange = range;

		// Returns null when the final period reaches past the given range and monthly
		// consolidation is off.
		if (!((Boolean) readField(consolidateEveryMonthIndex, transaction)) && lastPeriod.after(timeLevelRange.getLastMonth())) {
			return null;
		}

		Period[] intersectedPeriods = intersectPeriods(timeLevelRange);
		PartnerAccountConsolidationBEDataContainer container = (PartnerAccountConsolidationBEDataContainer) this
				.generateDataContainer();
		if (intersectedPeriods.length == 0) {
			container.clearAllValues();
			return null;
		} else if (!Util.equals(intersectedPeriods, myPeriods)) {
			container.fitToMonthRange(intersectedPeriods);
			return container;
		}

		if (!range.getLastMonth().equals(myPeriods[myPeriods.length - 1].getLastMonth())) {
			return BusinessEventDataContainer.NO_CHANGES;
		}
		return container;
	}

	@Override
	protected boolean isClosable() {
		return true;
	}

	@Override
	protected void updateBookingHandler(BusinessEventDataContainer dataContainer, EntryUpdateHandler updateHandler) {
		// A container of another type leaves the state unchanged, but bookings are still
		// re-registered from the current state.
		if (dataContainer instanceof PartnerAccountConsolidationBEDataContainer) {
			this.updateFromContainer((PartnerAccountConsolidationBEDataContainer) dataContainer);
		}

		this.registerBookingEntries(updateHandler);
	}

	/**
	 * Builds new Period objects from the stored strings, in list order, on every call. Callers get
	 * a fresh array they may change without touching the stored strings.
	 */
	Period[] getPeriods() {
		Period[] periodsArray = new Period[persistentPeriods.size()];
		for (int i = 0; i < persistentPeriods.size(); i++) {
			periodsArray[i] = PeriodFactory.createPeriod(persistentPeriods.get(i));
		}
		return periodsArray;
	}

	ProfitCenter getProfitCenter() {
		final Transaction transaction = Transaction.current();
		return (ProfitCenter) readField(profitCenterIndex, transaction);
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> ahints) {
		super.doKill(ahints);
		// Each combination's media document is deleted after the inherited kill steps have run.
		for (ConsolidationBECombination combination : combinationList) {
			combination.deleteMediaDocument();
		}
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> aListToFill) {
	}

	// ********************//
	// INTERNAL METHODS //
	// ********************//

	private void setTransactionCurrency(TransactionCurrency aCurrency) {
		final Transaction transaction = Transaction.current();
		// A null currency is rejected with IllegalArgumentException. An equal currency returns
		// early, so no write is recorded.
		if (aCurrency == null) {
			throw new IllegalArgumentException("snh: No TransactionCurrency set!");
		}
		if (aCurrency.equals(readField(currencyIndex, transaction))) {
			return;
		}
		writeField(aCurrency, currencyIndex, transaction);
	}
	

	/**
	 * Keeps each period's non-null intersection with the range, in stored order, and grows the
	 * result array by one per hit. For example, periods January and February against a range of
	 * February to June leave only February.
	 */
	private Period[] intersectPeriods(MonthRange range) {
		Period[] result = new Period[0];
		Period[] myPeriods = this.getPeriods();
		for (Period period : myPeriods) {
			Period temp = period.getInterSection(range);
			if (temp != null) {
				result = (Period[]) ArrayUtil.addToArray(result, temp, new Period[0]);
			}
		}
		return result;
	}

	/**
	 * Accepts null, which leaves the event without a profit center.
	 */
	private void setProfitCenter(ProfitCenter profitCenter) {
		final Transaction transaction = Transaction.current();
		writeField(profitCenter, profitCenterIndex, transaction);
	}

	private void setBaseValuationLevel(ValuationLevel aValuationLevel) {
		final Transaction transaction = Transaction.current();
		// Dereferences the argument, so a null level throws here. On a real change, vetoer
		// listeners are notified, because fillKillingVetos reports this level.
		if (aValuationLevel.equals(readField(baseLevelIndex, transaction))) {
			return;
		}
		writeField(aValuationLevel, baseLevelIndex, transaction);
		fireVetoerModified();
	}

	private void setTargetValuationLevel(ValuationLevelDelta aValuationLevel) {
		final Transaction transaction = Transaction.current();
		writeField(aValuationLevel, targetLevelIndex, transaction); // set without equality check
	}

	/**
	 * The main type is written first because getCancellationMonth reads it. The cancellation month
	 * is computed before and after replacing the periods, so both values use the new main type.
	 * Combinations are then matched against the old ones and reused where possible, and leftover
	 * old combinations lose their media documents. Edit and vetoer notifications follow, and a
	 * possible time-level change notice comes last.
	 */
	private void updateFromContainer(PartnerAccountConsolidationBEDataContainer container) {
		final Transaction transaction = Transaction.current();
		writeField(container.getConsolidationMainType(), mainTypeIndex, transaction);
		writeField(container.useBookingLogicUntil80(), bookingLogicUntil80Index, transaction);

		// Both valuation levels are looked up by object id through IdentifiableManager.
		this.setBaseValuationLevel((ValuationLevel) IdentifiableManager
				.current().getIdentifiableThrowRuntimeException(container.getBaseValuationLevel().getObjectID()));
		this.setTargetValuationLevel(
				(ValuationLevelDelta) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
								container.getTargetValuationLevel().getObjectID()));
		this.setProfitCenter((ProfitCenter) SarahServerUtil.getIdentifiableOrNull(container.getProfitCenter()));
		// A container without a currency resolves to null, and setTransactionCurrency then throws
		// IllegalArgumentException.
		this.setTransactionCurrency(
				(TransactionCurrency) SarahServerUtil.getIdentifiableOrNull(container.getTransactionCurrency()));

		// Example: on an actual time level with a liabilities consolidation, changing periods
		// January to June into January to March moves the cancellation month from July to April.
		// The check at the end then reports changed values from March.
		Month oldCancellationMonth = this.getCancellationMonth();
		persistentPeriods.clear();

		for (Period period : container.getPeriods()) {
			persistentPeriods.add(period.makePersistent());
		}
		Month newCancellationMonth = this.getCancellationMonth();

		writeField(container.isUseDeferredTaxes(), useDeferredTaxesIndex, transaction);
		((ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction))
				.updateByContainer(container.getDeferredTaxesBalanceOrDebit());
		((ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction))
				.updateByContainer(container.getDeferredTaxesBalanceCredit());
		((ExtendedBookingDataDetail) readField(deferredDeltaIndex, transaction)).updateByContainer(container.getDeferredTaxesDelta());
		writeField(container.isConsolidateEveryMonth(), consolidateEveryMonthIndex, transaction);

		this.setConfig((PartnerAccountConsolidationConfig) SarahServerUtil
				.getIdentifiableOrNull(container.getConfig()));

		// Works on a copy so that matched combinations can be removed from it. Each old
		// combination is reused at most once, and whatever remains afterwards is the set of
		// discarded combinations.
		List<ConsolidationBECombination> oldCombinations = new ArrayList<ConsolidationBECombination>(
				combinationList);
		combinationList.clear();
		Iterator containerCombinationsIt = container.getCombinationIterator();
		while (containerCombinationsIt.hasNext()) {
			ConsolidationBECombinationContainer cbcc = (ConsolidationBECombinationContainer) containerCombinationsIt
					.next();
			// The container is checked before matching and before it is used to build or update a
			// combination.
			cbcc.validateFirstDiffEntryContainer();
			ConsolidationBECombination matchingCombination = findMatchingCombination(cbcc, oldCombinations);
			// A container with no matching units gets a new combination. A match keeps its object,
			// stays in the new order and takes the container's values.
			if (matchingCombination == null) {
				matchingCombination = new ConsolidationBECombination(cbcc, this.getObjectID());
				combinationList.add(matchingCombination);
			} else {
				combinationList.add(matchingCombination);
				oldCombinations.remove(matchingCombination);
				matchingCombination.updateFromContainer(cbcc, this.getObjectID());
			}
		}

		// Old combinations that no container matched are dropped from the list, and their media
		// documents are deleted here.
		for (ConsolidationBECombination combination : oldCombinations) {
			combination.deleteMediaDocument();
		}

		this.scheduleModelEditEvent();
		this.fireVetoerModified();

		// Both months are non-null only for a liabilities consolidation with periods both before
		// and after the update. Only a move to an earlier month on an actual time level triggers
		// the notice.
		if (newCancellationMonth != null && oldCancellationMonth != null
				&& newCancellationMonth.before(oldCancellationMonth)
				&& this.getTimeLevel() instanceof ActualTimeLevel) {
			SummaRoot.current().getTimeLevelModel().actualTimeLevelValuesChanged(
					newCancellationMonth.createMonth(-1), this.getFinancialArea());
		}

	}

	/**
	 * Accepts null. The listener change is signalled so that registration through register follows
	 * the new config.
	 */
	private void setConfig(PartnerAccountConsolidationConfig aConfig) {
		final Transaction transaction = Transaction.current();
		writeField(aConfig, configIndex, transaction);
		this.fireListenerModified();
	}

	/**
	 * Returns the first old combination whose units match the container, or null when none does.
	 */
	private ConsolidationBECombination findMatchingCombination(
			ConsolidationBECombinationContainer cbcc,
			List<ConsolidationBECombination> oldCombinations) {
		for (ConsolidationBECombination cbc : oldCombinations) {
			if (cbc.matchesUnits(cbcc)) {
				return cbc;
			}
		}
		return null;
	}

	/**
	 * True as soon as any profit center in the set is the default profit center of its own
	 * financial area.
	 */
	private boolean hasDefaultProfitCenter(Set<ProfitCenter> aList) {
		for (ProfitCenter aProfitCenter : aList) {
			if (aProfitCenter.getFinancialArea().getDefaultProfitCenter().equals(aProfitCenter)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Monthly or liabilities consolidations book every period separately. Other types book once,
	 * on the last period, with the full period array. The three deferred details, the optional
	 * profit center, the currency and the target level are registered with the handler afterwards
	 * in every case.
	 */
	private void registerBookingEntries(EntryUpdateHandler effineHandler) {
		final Transaction transaction = Transaction.current();
		Period[] myPeriods = this.getPeriods();
		SchukoWizardBookingHandler handler = new SchukoWizardBookingHandler(this, effineHandler);
		boolean isLiabilitiesConsolidation = readField(mainTypeIndex, transaction) == ConsolidationMainType.LIABILITIES_CONSOLIDATION;

		CombinationDeferredTaxesBooker deferredTaxesBooker = (((Boolean) readField(useDeferredTaxesIndex, transaction)).booleanValue()
				? new CombinationDeferredTaxesBooker(this,
						(ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction),
						(ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction),
						(ExtendedBookingDataDetail) readField(deferredDeltaIndex, transaction), handler,
						getProfitCenterForBooking())
				: null);
		if ((Boolean) readField(consolidateEveryMonthIndex, transaction) || isLiabilitiesConsolidation) {
			for (Period currentPeriod : myPeriods) {
				for (ConsolidationBECombination cbc : combinationList) {
					cbc.bookLiabilitiesConsolidation(handler, false, (Month) currentPeriod, this,
							((Boolean) readField(bookingLogicUntil80Index, transaction)).booleanValue());
					if (deferredTaxesBooker != null) {
						deferredTaxesBooker.book(false, (Month) currentPeriod, null, cbc,
								(Boolean) readField(bookingLogicUntil80Index, transaction));
					}
				}
				// The cancellation variant is booked for a period only when the first day of the
				// following month lies in the time level's usable range. For example, with a
				// usable range of January to December, November is booked because December is
				// inside. December is not, because the following January is outside.
				if (isLiabilitiesConsolidation
						&& this.getTimeLevel().getUsableMonthRange().contains(((Month) currentPeriod).createMonth(1).getFirstDay())) {
					for (ConsolidationBECombination cbc : combinationList) {
						cbc.bookLiabilitiesConsolidation(handler, true, (Month) currentPeriod, this,
								((Boolean) readField(bookingLogicUntil80Index, transaction)).booleanValue());
						if (deferredTaxesBooker != null) {
							deferredTaxesBooker.book(true, (Month) currentPeriod, null, cbc,
									(Boolean) readField(bookingLogicUntil80Index, transaction));
						}
					}
				}
			}
		} else {
			// This branch, too, needs at least one stored period, and it casts the last one to
			// Month.
			Month lastPeriod = (Month) myPeriods[myPeriods.length - 1];
			for (ConsolidationBECombination cbc : combinationList) {
				cbc.bookLiabilitiesConsolidation(handler, false, lastPeriod, this, myPeriods,
						((Boolean) readField(bookingLogicUntil80Index, transaction)).booleanValue());
				if (deferredTaxesBooker != null) {
					deferredTaxesBooker.book(false, lastPeriod, myPeriods, cbc,
							(Boolean) readField(bookingLogicUntil80Index, transaction));
				}
			}
		}

		((ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction)).register(this, effineHandler);
		((ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction)).register(this, effineHandler);
		((ExtendedBookingDataDetail) readField(deferredDeltaIndex, transaction)).register(this, effineHandler);

		if (this.getProfitCenter() != null) {
			effineHandler.registerProfitCenter(this, this.getProfitCenter());
		}
		effineHandler.registerTransactionCurrency(this, (TransactionCurrency) readField(currencyIndex, transaction));
		effineHandler.registerValuationLevel(this, (ValuationLevelDelta) readField(targetLevelIndex, transaction));
	}
	

	/**
	 * Elements without a version attribute, or with any value other than currentVersion, throw
	 * IllegalStateException.
	 */
	private void restoreFromXml(LNElement anElement) {
		// set the rest of the flat members
		if (XMLUtil.containsAttribute(anElement, "version")
				&& currentVersion.equals(XMLUtil.getString(anElement, "version"))) {
			this.restoreXmlFields(anElement);
			return;
		} else {
			throw new IllegalStateException("Unsupported legacy version.");
		}
	}

	private void restoreXmlFields(LNElement anElement) {
		final Transaction transaction = Transaction.current();
		this.setPersistentMediaDocument(
				PersistentMediaDocument.fromXMLElement(anElement, "DescriptionDocument", "description", this.getObjectID()));
		// The main type is restored first, because the combinations below are built with it and
		// the credit detail is read only for liabilities consolidations. An attribute takes
		// precedence; otherwise the persistent name of a child element is passed to legacyInit.
		if (XMLUtil.containsAttribute(anElement, "consolidationMainType")) {
			writeField(ConsolidationMainType.valueOf(XMLUtil.getString(anElement, "consolidationMainType")),
					mainTypeIndex, transaction);
		} else {
			writeField(ConsolidationMainType.legacyInit(
					XMLUtil.getString(anElement.getChild("persistentConsolidationMainType"), "persistentName")),
					mainTypeIndex, transaction);
		}

		this.setBaseValuationLevel(
				(ValuationLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(anElement, "baseValuationLevelOID"));
		this.setTargetValuationLevel((ValuationLevelDelta) XMLRestoreContext
				.getIdentifiableThrowRuntimeException(anElement, "targetValuationLevelOID"));

		// Without a stored currency, the default transaction currency of the area's currency
		// support is used.
		if (XMLUtil.containsAttribute(anElement, "transactionCurrencyOID")) {
			this.setTransactionCurrency(
					(TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(anElement, "transactionCurrencyOID"));
		} else {
			this.setTransactionCurrency(
					this.getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency());
		}

		// A profit center is restored only for an id greater than zero; otherwise the slot stays
		// unset.
		if (XMLUtil.getLong(anElement, "profitCenterOID") > 0) {
			this.setProfitCenter(
					(ProfitCenter) XMLRestoreContext.getIdentifiableThrowRuntimeException(anElement, "profitCenterOID"));
		}

		// Periods are appended to the list that the constructor created empty, keeping their order
		// in the XML.
		for (LNElement periodElement : (List<LNElement>) (List) anElement.getChild("persistentPeriods")
				.getChildren("persistentPeriod")) {
			String persistentPeriodString = XMLUtil.getString(periodElement, "persistentString");
			persistentPeriods.add(persistentPeriodString);
		}

		for (LNElement combinationElement : (List<LNElement>) (List) anElement.getChildren("Combination")) {
			ConsolidationBECombination combination = new ConsolidationBECombination(
					combinationElement, this.getObjectID(), (ConsolidationMainType) readField(mainTypeIndex, transaction));

			combinationList.add(combination);
		}

		writeField(XMLUtil.getBoolean(anElement, "useDeferredTaxes", false), useDeferredTaxesIndex, transaction);
		// The older layout has one shared balance element. It is read for the balance/debit detail
		// and, for liabilities consolidations, a second time for the credit detail with a
		// different legacy switch. The newer layout has separate debit and credit elements, read
		// without legacy handling.
		if (anElement.getChild("deferredTaxesBalanceElement") != null) {
			writeField(
					LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(
							anElement, "deferredTaxesBalanceElement", "DeferredTaxesBalanceAccount",
							"accountOID", new BookingDataDetail.MasterSaldoSwitchLegacy(true, true)),
					deferredBalanceOrDebitIndex, transaction);
			if (readField(mainTypeIndex, transaction) == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
				writeField(
						LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(
								anElement, "deferredTaxesBalanceElement", "DeferredTaxesBalanceAccount",
								"accountOID", new BookingDataDetail.MasterSaldoSwitchLegacy(false, true)),
						deferredBalanceCreditIndex, transaction);
			}
		} else {
			writeField(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anElement,
					"deferredTaxesBalanceOrDebitElement", "DeferredTaxesBalanceAccount", "accountOID",
					BookingDataDetail.NO_LEGACY), deferredBalanceOrDebitIndex, transaction);
			if (readField(mainTypeIndex, transaction) == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
				writeField(LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anElement,
						"deferredTaxesBalanceCreditElement", "DeferredTaxesBalanceAccount", "accountOID",
						BookingDataDetail.NO_LEGACY), deferredBalanceCreditIndex, transaction);
			}
		}
		writeField(
				LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(anElement, "deferredTaxesDeltaElement",
						"DeferredTaxesDeltaAccount", "accountOID", BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT),
				deferredDeltaIndex, transaction);

		// The flag is required. An element without it throws IllegalStateException.
		if (XMLUtil.containsAttribute(anElement, "consolidateEveryMonth")) {
			writeField(XMLUtil.getBoolean(anElement, "consolidateEveryMonth", false), consolidateEveryMonthIndex, transaction);
		} else {
			throw new IllegalStateException("snh");
		}
		if (XMLUtil.containsAttribute(anElement, "configOID")) {
			this.setConfig((PartnerAccountConsolidationConfig )XMLRestoreContext
					.getIdentifiableThrowRuntimeException(anElement, "configOID"));
		}
		// A missing attribute restores the flag as true, while newly created events start with
		// false.
		writeField(XMLUtil.getBoolean(anElement, "useBookingLogicUntil80", true), bookingLogicUntil80Index, transaction);
	}

	@Override
	protected void fillXMLElement(LNElement anElement) {
		final Transaction transaction = Transaction.current();
		anElement.setAttribute("version", currentVersion);
		PersistentMediaDocument.fillXMLElement(anElement, this.getPersistentMediaDocument(),
				"DescriptionDocument");
		anElement.setAttribute("consolidationMainType", ((ConsolidationMainType) readField(mainTypeIndex, transaction)).name());
		anElement.setAttribute("baseValuationLevelOID",
				XMLUtil.toString(((ValuationLevel) readField(baseLevelIndex, transaction)).getObjectID()));
		anElement.setAttribute("targetValuationLevelOID",
				XMLUtil.toString(((ValuationLevelDelta) readField(targetLevelIndex, transaction)).getObjectID()));
		anElement.setAttribute("transactionCurrencyOID",
				XMLUtil.toString(((TransactionCurrency) readField(currencyIndex, transaction)).getObjectID()));
		if (readField(profitCenterIndex, transaction) != null) {
			anElement.setAttribute("profitCenterOID",
					XMLUtil.toString(((ProfitCenter) readField(profitCenterIndex, transaction)).getObjectID()));
		}

		LNElement persistentPeriodsChild = new LNElement("persistentPeriods");
		for (String s : persistentPeriods) {
			LNElement periodWrapper = new LNElement("persistentPeriod");
			periodWrapper.setAttribute("persistentString", XMLUtil.toString(s));
			persistentPeriodsChild.addChild(periodWrapper);
		}
		anElement.addChild(persistentPeriodsChild);

		anElement.setAttribute("useDeferredTaxes",
				XMLUtil.toString(((Boolean) readField(useDeferredTaxesIndex, transaction)).booleanValue()));

		anElement.addChild(((ExtendedBookingDataDetail) readField(deferredBalanceOrDebitIndex, transaction))
				.getXMLElement("deferredTaxesBalanceOrDebitElement"));
		anElement.addChild(
				((ExtendedBookingDataDetail) readField(deferredBalanceCreditIndex, transaction)).getXMLElement("deferredTaxesBalanceCreditElement"));
		anElement.addChild(((ExtendedBookingDataDetail) readField(deferredDeltaIndex, transaction)).getXMLElement("deferredTaxesDeltaElement"));
		anElement.setAttribute("consolidateEveryMonth",
				XMLUtil.toString(((Boolean) readField(consolidateEveryMonthIndex, transaction)).booleanValue()));
		if (readField(configIndex, transaction) != null) {
			anElement.setAttribute("configOID",
					XMLUtil.toString(((PartnerAccountConsolidationConfig) readField(configIndex, transaction)).getObjectID()));
		}

		for (ConsolidationBECombination combination : combinationList) {
			anElement.addChild(combination.getXMLElement("Combination"));
		}
		anElement.setAttribute("useBookingLogicUntil80",
				XMLUtil.toString(((Boolean) readField(bookingLogicUntil80Index, transaction)).booleanValue()));
	}

	/*
	 * Field Manipulation
	 * 
	 */

	@Override
	public Object _ln_getFieldValue(int index) {
		// Slots below 10 belong to the superclass. Slots 10 to 23 map to this class's fields in
		// index order, and any other slot throws. For example, slot 17 becomes case 7,
		// combinationList.
		if (index < 10) {
			return super._ln_getFieldValue(index);
		} else {
			switch (index - 10) {
			case 0:
				return consolidationMainType;
			case 1:
				return config;
			case 2:
				return baseValuationLevel;
			case 3:
				return targetValuationLevel;
			case 4:
				return profitCenter;
			case 5:
				return transactionCurrency;
			case 6:
				return persistentPeriods;
			case 7:
				return combinationList;
			case 8:
				return useDeferredTaxes;
			case 9:
				return deferredTaxesBalanceOrDebit;
			case 10:
				return deferredTaxesBalanceCredit;
			case 11:
				return deferredTaxesDelta;
			case 12:
				return consolidateEveryMonth;
			case 13:
				return useBookingLogicUntil80;
			default:
				throw new IllegalStateException("wrong index: " + index);
			}
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		// Uses the same mapping as _ln_getFieldValue and casts the value to the field's type. An
		// unknown slot throws.
		if (index < 10) {
			super._ln_setFieldValue(index, value);
		} else {
			switch (index - 10) {
			case 0:
				consolidationMainType = (ConsolidationMainType) value;
				return;
			case 1:
				config = (PartnerAccountConsolidationConfig) value;
				return;
			case 2:
				baseValuationLevel = (ValuationLevel) value;
				return;
			case 3:
				targetValuationLevel = (ValuationLevelDelta) value;
				return;
			case 4:
				profitCenter = (ProfitCenter) value;
				return;
			case 5:
				transactionCurrency = (TransactionCurrency) value;
				return;
			case 6:
				persistentPeriods = (PersistentList<String>) value;
				return;
			case 7:
				combinationList = (PersistentList<ConsolidationBECombination>) value;
				return;
			case 8:
				useDeferredTaxes = (Boolean) value;
				return;
			case 9:
				deferredTaxesBalanceOrDebit = (ExtendedBookingDataDetail) value;
				return;
			case 10:
				deferredTaxesBalanceCredit = (ExtendedBookingDataDetail) value;
				return;
			case 11:
				deferredTaxesDelta = (ExtendedBookingDataDetail) value;
				return;
			case 12:
				consolidateEveryMonth = (Boolean) value;
				return;
			case 13:
				useBookingLogicUntil80 = (Boolean) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
			}
		}

	}

	@Override
	public int _ln_getFieldCount() {
		// Ten inherited slots plus this class's fourteen.
		return 24;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 10) {
			return super._ln_getFieldName(index);
		} else {
			switch (index - 10) {
			case 0:
				return "consolidationMainType";
			case 1:
				return "config";
			case 2:
				return "baseValuationLevel";
			case 3:
				return "targetValuationLevel";
			case 4:
				return "profitCenter";
			case 5:
				return "transactionCurrency";
			case 6:
				return "persistentPeriods";
			case 7:
				return "combinationList";
			case 8:
				return "useDeferredTaxes";
			case 9:
				return "deferredTaxesBalanceOrDebit";
			case 10:
				return "deferredTaxesBalanceCredit";
			case 11:
				return "deferredTaxesDelta";
			case 12:
				return "consolidateEveryMonth";
			case 13:
				return "useBookingLogicUntil80";
			default:
				throw new IllegalStateException("wrong index: " + index);
			}
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// None of this class's fourteen slots is swapped.
		if (index < 10) {
			return super._ln_isSwappedField(index);
		} else {
			switch (index - 10) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			case 3:
				return false;
			case 4:
				return false;
			case 5:
				return false;
			case 6:
				return false;
			case 7:
				return false;
			case 8:
				return false;
			case 9:
				return false;
			case 10:
				return false;
			case 11:
				return false;
			case 12:
				return false;
			case 13:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
			}
		}
	}

	// the fields of this class follow the 10 inherited ones
	private Object readField(int index, final Transaction transaction) {
		// Goes through the transaction's change manager, so reads and writes see the state as held
		// by that transaction rather than the raw field.
		return this._ln_getChangeManager(transaction).getFieldValue(this, (index + 10),
				transaction);
	}

	private void writeField(Object value, int index, final Transaction transaction) {
		// Routes the value through the change manager under the same offset as readField, which is
		// what _ln_setFieldValue later maps back to a field.
		this._ln_getChangeManager(transaction).setFieldValue(this, (index + 10), value, transaction
				);

	}

	private Object readSwappedField(int index, final Transaction transaction) {
		// Reads the transaction's swap data, offset by the superclass's reported field count
		// rather than by the fixed 10.
		return transaction.readSwapData(this, (index + super._ln_getFieldCount()));

	}

	private void writeSwappedField(Object value, int index, final Transaction transaction) {
		// Casts the value to Data before handing it to the transaction's swap storage.
		transaction.writeSwapData(this, (index + super._ln_getFieldCount()), (Data) value);

	}

	/**
	 * Runs only the superclass constructor. Unlike the other two constructors, it creates no
	 * lists, details or flag defaults.
	 */
	public PartnerAccountConsolidationBE(LogConstructorElement anElement) {
		super(anElement);
	}

	/**
	 * Also runs only the superclass constructor, with no own defaults written.
	 */
	public PartnerAccountConsolidationBE(InstanceConstructorElement anElement) {
		super(anElement);
	}
	
}

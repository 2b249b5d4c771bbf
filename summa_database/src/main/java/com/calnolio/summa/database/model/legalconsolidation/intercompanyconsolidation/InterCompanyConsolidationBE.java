/*
 * Stores the settings of an intercompany consolidation wizard as a persistent, taskable business
 * event and turns them into bookings. The wizard state is a consolidation type, an optional profit
 * center, base and target valuation levels, a transaction currency, two flags, period strings, and
 * base and target entry lists. New data arrives through updateBookingHandler, which calls
 * applyDataContainer and then applyBookingUpdate. State leaves through generateDataContainer, or
 * through fillXMLElement, which restoreFromXml reads back. Scalar fields go through
 * readField/writeField and the transaction's change manager, while the three persistent lists are
 * changed directly.
 */
package com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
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
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationDBStatisticsUtil;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationWizardBE;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.entry.ProfitCenterHolderEntry;
import com.calnolio.summa.database.model.legalconsolidation.entry.QuoteConsolidationValueEntry;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.QuoteConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;

import java.time.Instant;
import java.util.ArrayList;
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
import org.jetbrains.annotations.Nullable;

public class InterCompanyConsolidationBE extends TaskableBusinessEvent implements LegalConsolidationWizardBE,
		KillingVetoer, ValueDescriptionUtil.ValueDescriptionHolder, DefaultObjectGraphMember {

	@NotNull
	public Symbol getSymbol() {
		return Symbol.BUSINESSEVENT_WIZARD;
	}

	private static String versionTag = "version_2";

	/**
	 * Periods are kept in persistent string form in stored order; getPeriods parses them again on
	 * each call, and all booking, copy and fit logic treats the last element as the final period.
	 */
	private PersistentList<String> persistentPeriods;

	/**
	 * This and the other scalar fields up to useBookingLogicUntil80 are accessed only through
	 * readField/writeField with the matching static index; the Java field itself is filled by
	 * _ln_setFieldValue.
	 */
	private ConsolidationMainType consolidationMainType;

	private ProfitCenter profitCenter;

	private ValuationLevel baseValuationLevel;

	private ValuationLevelDelta targetValuationLevel;

	private TransactionCurrency transactionCurrency;

	/**
	 * When true, bookings are made for each stored period cast to Month; when false, one set of
	 * bookings in the last period, and copy/fit reject ranges that end before that period.
	 */
	private boolean consolidateEveryMonth;

	private boolean useBookingLogicUntil80;

	/**
	 * Base entries, each booked with the transaction currency and each adding its own killing-veto
	 * subjects to fillKillingVetos.
	 */
	private PersistentList<ProfitCenterHolderEntry> baseList;

	/**
	 * Target entries carrying a quote; applyDataContainer leaves at least one here, and
	 * getValueDescription searches only this list.
	 */
	private PersistentList<QuoteConsolidationValueEntry> targetList;

	/* Constructors */

	/**
	 * Called on creation of a new InterCompanyConsolidationBE
	 */
	public InterCompanyConsolidationBE(final @NotNull TimeLevel timeLevel, final @NotNull AccountingArea financialArea) {
		super(timeLevel, financialArea);
		Transaction transaction = Transaction.current();
		// The flag is written through the change manager within the current transaction, while the
		// lists below are fresh persistent lists assigned straight to the fields.
		writeField(Boolean.valueOf(false), useBookingLogicUntil80Index, transaction);

		this.persistentPeriods = new PersistentArrayList<String>();
		this.baseList = new PersistentArrayList<ProfitCenterHolderEntry>();
		this.targetList = new PersistentArrayList<QuoteConsolidationValueEntry>();

		ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);

		// Tells the legal consolidation manager, with the current instant, that a posting was
		// created; the XML and persistence constructors do not make this call.
		SummaRoot.current().getLegalConsolidationManager().postingCreated(Instant.now());

	}

	public InterCompanyConsolidationBE(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		// Same defaults and empty lists as the creating constructor; they must exist first because
		// the restore below appends periods and entries to these lists.
		writeField(Boolean.valueOf(false), useBookingLogicUntil80Index, transaction);
		this.persistentPeriods = new PersistentArrayList<String>();
		this.baseList = new PersistentArrayList<ProfitCenterHolderEntry>();
		this.targetList = new PersistentArrayList<QuoteConsolidationValueEntry>();

		// Throws IllegalStateException unless the element has version version_2, so the statistics
		// call below only runs for a successful restore.
		restoreFromXml(element);

		LegalConsolidationDBStatisticsUtil.postingImported(this.getObjectID());
	}

	/*
	 * Replace methods
	 */

	@Override
	public BusinessEventDataContainer decimalDigitsChanged(Set[] otherFinancialCurrencies,
			int[] oldDigits, int[] newDigits) {
		// nothing to do
		return BusinessEventDataContainer.DEFAULT;
	}

	/**
	 * Allows both actual and planning time levels, though createCopyFor still refuses copies that
	 * cross from one kind to the other.
	 */
	public PermittedTimeLevelType getPermittedTimeLevelType() {
		return PermittedTimeLevelType.ACTUAL_AND_PLANNING;
	}

	/**
	 * Throws a RuntimeException that names the current target when the target delta is not among
	 * oldObjects; otherwise the target is switched to newObject and DEFAULT returned.
	 */
	public BusinessEventDataContainer replaceValuationLevelDelta(Set<ValuationLevelDelta> oldObjects,
			ValuationLevelDelta newObject) {
		Transaction transaction = Transaction.current();
		if (!oldObjects.contains((ValuationLevelDelta) readField(targetValuationLevelIndex, transaction))) {
			throw new RuntimeException("my target is: "
					+ (ValuationLevelDelta) readField(targetValuationLevelIndex, transaction));
		}

		if (oldObjects.contains((ValuationLevelDelta) readField(targetValuationLevelIndex, transaction))) {
			setTargetValuationLevel(newObject);
		}
		return BusinessEventDataContainer.DEFAULT;
	}

	@Override
	@Nullable
	public String getValueDescription(@NotNull BookingEntry entry) {
		// Only entries booked by this event get a description, found among the target entries;
		// entries of any other event yield null.
		if (Util.equals(entry.getBusinessEvent(), this)) {
			return ValueDescriptionUtil.findValueDescription(entry, targetList);
		} else {
			return null;
		}
	}

	/**
	 * Offers the replacement to every base and target entry without stopping at the first hit, so
	 * all matching accounts are swapped; NO_CHANGES is returned only when no entry reported a
	 * change.
	 */
	public BusinessEventDataContainer replaceAccounts(Set<Account> oldObjects, Account newObject) {
		boolean changed = false;

		for (ProfitCenterHolderEntry entry : baseList) {
			if (entry.replaceAccount(oldObjects, newObject)) {
				changed = true;
			}
		}

		for (QuoteConsolidationValueEntry entry : targetList) {
			if (entry.replaceAccount(oldObjects, newObject)) {
				changed = true;
			}
		}

		if (!changed) {
			return BusinessEventDataContainer.NO_CHANGES;
		}

		return BusinessEventDataContainer.DEFAULT;
	}

	/**
	 * Three outcomes: a set profit center found in oldObjects is replaced and DEFAULT returned;
	 * with no profit center set, DEFAULT is returned, without writing anything, if any candidate
	 * is the default profit center of its own financial area; otherwise NO_CHANGES.
	 */
	public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> oldObjects, ProfitCenter newObject) {
		Transaction transaction = Transaction.current();
		if (((ProfitCenter) readField(profitCenterIndex, transaction) != null)
				&& oldObjects.contains((ProfitCenter) readField(profitCenterIndex, transaction))) {
			setProfitCenter(newObject);
		} else if (((ProfitCenter) readField(profitCenterIndex, transaction) == null)
				&& containsDefaultProfitCenter(oldObjects)) {
			return BusinessEventDataContainer.DEFAULT;
		} else {
			return BusinessEventDataContainer.NO_CHANGES;
		}

		return BusinessEventDataContainer.DEFAULT;
	}

	@Override
	public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] accounts,
			TransactionCategory[] changedTransactionCategories, TransactionCategory newTransactionCategory) {
		// One helper built from the accounts and the new category is shared by all base and target
		// entries; DEFAULT is returned even when no entry changed.
		TransactionTypeChangeHelper helper = new TransactionTypeChangeHelper(accounts, newTransactionCategory);

		for (ProfitCenterHolderEntry entry : baseList) {
			entry.transactionCategoryChange(helper);
		}
		for (QuoteConsolidationValueEntry diffEntry : targetList) {
			diffEntry.transactionCategoryChange(helper);
		}

		return BusinessEventDataContainer.DEFAULT;
	}

	@Override
	public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper helper) {
		// Checks every base and target account against the ONLY_SUB_LEDGER placement through the
		// helper.
		for (ProfitCenterHolderEntry entry : baseList) {
			helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, entry.getAccount());
		}

		for (QuoteConsolidationValueEntry entry : targetList) {
			helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, entry.getAccount());
		}
	}

	/* Getters */

	public TransactionCurrency getTransactionCurrency() {
		Transaction transaction = Transaction.current();
		return (TransactionCurrency) readField(transactionCurrencyIndex, transaction);
	}

	/* Data exchange */

	public BusinessEventDataContainer generateDataContainer() {
		Transaction transaction = Transaction.current();
		InterCompanyConsolidationBEDataContainer result = new InterCompanyConsolidationBEDataContainer();
		// The superclass fills the common business event data first; the wizard's own fields are
		// added after it.
		super.fillDataContainer(result, getTimeLevel(), getFinancialArea());

		result.setConsolidationMainType((ConsolidationMainType) readField(consolidationMainTypeIndex, transaction));
		// Both valuation levels and the currency are dereferenced directly, so all three must be
		// set before a container can be built; only the profit center may be null, which
		// createIdentifiableViewOrNull allows.
		result.setBaseValuationLevel(((ValuationLevel) readField(baseValuationLevelIndex, transaction))
				.createIdentifiableView());
		result.setTargetValuationLevel(((ValuationLevelDelta) readField(targetValuationLevelIndex, transaction))
				.createIdentifiableView());
		result.setProfitCenter(SarahServerUtil.createIdentifiableViewOrNull((ProfitCenter) readField(
				profitCenterIndex, transaction)));
		result.setTransactionCurrency(((TransactionCurrency) readField(transactionCurrencyIndex, transaction))
				.createIdentifiableView());
		result.setPeriods(getPeriods());
		result.setConsolidateEveryMonth((Boolean) readField(consolidateEveryMonthIndex, transaction));
		result.setUseBookingLogicUntil80((Boolean) readField(useBookingLogicUntil80Index, transaction));

		// Each entry converts itself into a container given the period array, which getPeriods
		// rebuilds for every entry.
		List<ProfitCenterHolderEntryContainer> baseContainerList = new ArrayList<ProfitCenterHolderEntryContainer>(
				baseList.size());
		for (ProfitCenterHolderEntry entry : baseList) {
			baseContainerList.add(entry.createContainer(getPeriods()));
		}
		result.setBaseEntryList(baseContainerList);

		List<QuoteConsolidationValueEntryContainer> targetContainerList = new ArrayList<QuoteConsolidationValueEntryContainer>(
				targetList.size());
		for (QuoteConsolidationValueEntry entry : targetList) {
			targetContainerList.add(entry.createContainer(getPeriods()));
		}
		result.setTargetEntryList(targetContainerList);

		return result;
	}

	/* Copy */

	public BusinessEvent newInstance(Journal j) {
		// Running the creating constructor also fires its change event and posting notification;
		// only the description media document is copied, re-keyed to the new object's id, while
		// wizard fields and lists are not copied here.
		InterCompanyConsolidationBE businessEvent = new InterCompanyConsolidationBE(j.getTimeLevel(),
				(AccountingArea) j.getFinancialArea());
		businessEvent.setPersistentMediaDocument(PersistentMediaDocument.createCopy(this.getPersistentMediaDocument(),
				businessEvent.getObjectID()));
		return businessEvent;
	}

	public BusinessEventDataContainer createCopyFor(Journal j) {
		// Returns INVALID_MONTHRANGE for a copy between planning and actual levels, for a
		// different financial area, for a last period past the journal's usable range when
		// consolidateEveryMonth is off, or when no period overlaps; otherwise returns a container
		// narrowed to the overlapping periods.
		Transaction transaction = Transaction.current();
		// check, whether a posting is already shifted to actual, which is NOT
		// possible
		if ((getTimeLevel() instanceof PlanningTimeLevel) && (j.getTimeLevel() instanceof ActualTimeLevel)) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}
		// check in the other direction
		else if ((getTimeLevel() instanceof ActualTimeLevel) && (j.getTimeLevel() instanceof PlanningTimeLevel)) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}

		// consistency check

		if (!getFinancialArea().equals(j.getFinancialArea())) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}

		// check whether the posting is only in this timeRange
		Period[] myPeriods = getPeriods();
		// Requires at least one stored period; with none, this index throws
		// ArrayIndexOutOfBoundsException.
		Period lastPeriod = myPeriods[myPeriods.length - 1];
		MonthRange timeLevelMonthRange = j.getTimeLevel().getUsableMonthRange();

		// Single-booking mode books in the last period, so that period must fit the range, while
		// monthly mode just loses the later periods in the intersection; e.g. stored January to
		// June with a range ending in April is rejected when the flag is off and cut to January to
		// April when it is on.
		if (!((Boolean) readField(consolidateEveryMonthIndex, transaction))
				&& lastPeriod.after(timeLevelMonthRange.getLastMonth())) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}

		// keep only the parts of the periods within the month range
		Period[] periods = intersectPeriods(timeLevelMonthRange);
		if (periods.length == 0) {
			// no valid posting can be created
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}

		// The container is built from the full stored state and only then narrowed to the
		// intersected periods.
		InterCompanyConsolidationBEDataContainer container = (InterCompanyConsolidationBEDataContainer) this.generateDataContainer();
		container.fitToMonthRange(periods);

		return container;
	}

	public @NotNull UIText getBusinessEventType() {
		return UIText.DE("Assistent");
	}

	/** {@inheritDoc} */
	@Override
	public String[] getDPSectionJavaClassNamesForTaskView() {
		// The client section is named by a string literal, so moving or renaming that class
		// requires changing this string.
		return new String[] { "com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDPSection" };
	}

	/** @inheritDoc */
	@Override
	public boolean hasUserReadPermission(PermissionStore permissionStore) {
		// Denies access as soon as the profit center, base level or target level check fails, in
		// that order, and only then defers to the superclass; a null profit center is handed to
		// grantsProfitCenter as it is.
		Transaction transaction = Transaction.current();
		if (!BusinessEventPermissionUtil.grantsProfitCenter(this,
				(ProfitCenter) readField(profitCenterIndex, transaction), permissionStore, false)) {
			return false;
		}

		if (!BusinessEventPermissionUtil.grantsValuationLevel(
				(ValuationLevel) readField(baseValuationLevelIndex, transaction), permissionStore, false)) {
			return false;
		}

		if (!BusinessEventPermissionUtil.grantsValuationLevel(
				(ValuationLevelDelta) readField(targetValuationLevelIndex, transaction), permissionStore, false)) {
			return false;
		}

		return super.hasUserReadPermission(permissionStore);
	}

	/* Close / fit posting */
	@Override
	protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange timeLevelMonthRange) {
		// Returns null if single-booking mode has its last period past the range or if nothing
		// overlaps, a narrowed container if periods were cut, the unchanged container if the range
		// ends exactly at the last period, else NO_CHANGES; e.g. stored January to March against a
		// range ending December gives NO_CHANGES, ending March gives the container.
		Transaction transaction = Transaction.current();
		Period[] myPeriods = getPeriods();
		Period lastPeriod = myPeriods[myPeriods.length - 1];
		MonthRange range = timeLevelMonthRange;

		if (!((Boolean) readField(consolidateEveryMonthIndex, transaction))
				&& lastPeriod.after(range.getLastMonth())) {
			return null;
		}

		InterCompanyConsolidationBEDataContainer container;
		Period[] periods;

		periods = intersectPeriods(range);
		container = (InterCompanyConsolidationBEDataContainer) this.generateDataContainer();
		if (periods.length == 0) {
			container.clearValues();
			return null;
		} else if (!Util.equals(periods, myPeriods)) {
			container.fitToMonthRange(periods);
		} else if (timeLevelMonthRange.getLastMonth().equals(myPeriods[myPeriods.length - 1].getLastMonth())) {
			return container;
		} else {
			return BusinessEventDataContainer.NO_CHANGES;
		}

		return container;
	}

	@Override
	protected boolean isClosable() {
		return true;
	}

	@Override
	protected void updateBookingHandler(BusinessEventDataContainer dataContainer,
			com.calnolio.summa.database.model.businessevent.EntryUpdateHandler bookingHandler) {
		// New wizard data is applied only for a container of this event's own type; bookings are
		// regenerated from the stored state in every case.
		if (dataContainer instanceof InterCompanyConsolidationBEDataContainer) {
			applyDataContainer((InterCompanyConsolidationBEDataContainer) dataContainer);
		}

		applyBookingUpdate(bookingHandler);
	}

	// ------------- Wizard Management ------------------
	Period[] getPeriods() {
		// Parses each persistent string again through PeriodFactory in stored order; an empty list
		// yields an empty array.
		Period[] result = new Period[persistentPeriods.size()];
		for (int i = 0; i < persistentPeriods.size(); i++) {
			result[i] = PeriodFactory.createPeriod(persistentPeriods.get(i));
		}
		return result;
	}

	// ------------- LegalConsolidationWizardBE ------------------
	@Override
	public ProfitCenter getProfitCenterForBooking() {
		Transaction transaction = Transaction.current();
		// Returns null when no profit center is set.
		return (ProfitCenter) readField(profitCenterIndex, transaction);
	}

	// ------------- KillingVetoer ------------------
	@Override
	public void fillKillingVetos(KillingVetoableSet set) {
		// Only the base valuation level and the subjects added by the base entries are registered;
		// the target level and the target entries add nothing, and setBaseValuationLevel and
		// applyDataContainer call fireVetoerModified after changing these sources.
		Transaction transaction = Transaction.current();
		set.add((ValuationLevel) readField(baseValuationLevelIndex, transaction));

		for (ProfitCenterHolderEntry baseEntry : baseList) {
			baseEntry.fillKillingVetoerSubjects(set);
		}

	}

	/** @inheritDoc */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons) {
		// no kill rejecting reasons
	}

	// ------------- Wizard Logic ------------------
	private void setTransactionCurrency(TransactionCurrency newTransactionCurrency) {
		// Rejects null with IllegalArgumentException and skips the write when the currency is
		// unchanged, so reapplying the same currency makes no field change.
		Transaction transaction = Transaction.current();
		if (newTransactionCurrency == null) {
			throw new IllegalArgumentException("snh: No TransactionCurrency set!");
		}

		if (newTransactionCurrency.equals((TransactionCurrency) readField(transactionCurrencyIndex, transaction))) {
			return;
		}

		writeField(newTransactionCurrency, transactionCurrencyIndex, transaction);
	}

	/**
	 * Intersects each stored period with the limit and keeps the non-null results in stored order,
	 * growing the array by one per hit; periods wholly outside the limit are dropped, so the
	 * result can be shorter or empty.
	 */
	private Period[] intersectPeriods(MonthRange limit) {
		Period intersection;
		@SuppressWarnings("hiding")
		Period[] periods = new Period[0];

		for (Period period : getPeriods()) {
			intersection = period.getInterSection(limit);
			if (intersection != null) {
				periods = (Period[]) ArrayUtil.addToArray(periods, intersection, new Period[0]);
			}
		}

		return periods;
	}

	/**
	 * Accepts null, which clears the profit center; unlike setBaseValuationLevel, it fires no veto
	 * notification.
	 */
	private void setProfitCenter(ProfitCenter profitCenter) {
		Transaction transaction = Transaction.current();
		writeField(profitCenter, profitCenterIndex, transaction);
	}

	/**
	 * Dereferences newBaseLevel, so null throws NullPointerException; an unchanged level returns
	 * early without firing fireVetoerModified.
	 */
	private void setBaseValuationLevel(ValuationLevel newBaseLevel) {
		Transaction transaction = Transaction.current();
		if (newBaseLevel.equals((ValuationLevel) readField(baseValuationLevelIndex, transaction))) {
			return;
		}

		writeField(newBaseLevel, baseValuationLevelIndex, transaction);
		fireVetoerModified();
	}

	/**
	 * Writes unconditionally and fires no veto notification; the target level is not among the
	 * subjects fillKillingVetos registers.
	 */
	private void setTargetValuationLevel(ValuationLevelDelta targetLevel) {
		Transaction transaction = Transaction.current();
		writeField(targetLevel, targetValuationLevelIndex, transaction);
	}

	/**
	 * Overwrites all wizard state from the container: scalar fields first, then periods, base
	 * entries and target entries are cleared and rebuilt, so anything absent from the container is
	 * dropped.
	 */
	private void applyDataContainer(InterCompanyConsolidationBEDataContainer dataContainer) {
		Transaction transaction = Transaction.current();
		int i;
		InterCompanyConsolidationBEDataContainer conso = dataContainer;

		writeField(conso.getConsolidationMainType(), consolidationMainTypeIndex, transaction);
		writeField(Boolean.valueOf(conso.useBookingLogicUntil80()), useBookingLogicUntil80Index, transaction);
		// Valuation levels are resolved by object id and throw a RuntimeException for an unknown
		// id, so the container must carry both.
		this.setBaseValuationLevel((ValuationLevel) IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(conso.getBaseValuationLevel().getObjectID()));
		this.setTargetValuationLevel((ValuationLevelDelta) IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(conso.getTargetValuationLevel().getObjectID()));
		if (conso.getProfitCenter() != null) {
			this.setProfitCenter((ProfitCenter) IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(conso.getProfitCenter().getObjectID()));
		} else {
			this.setProfitCenter(null);
		}

		// A currency that resolves to null makes setTransactionCurrency throw
		// IllegalArgumentException.
		this.setTransactionCurrency((TransactionCurrency) SarahServerUtil.getIdentifiableOrNull(conso
				.getTransactionCurrency()));
		writeField(Boolean.valueOf(conso.isConsolidateEveryMonth()), consolidateEveryMonthIndex, transaction);

		/** Recreate Periods - write new ones and delete unneeded **/
		this.persistentPeriods.clear();
		// Periods keep container order, and the last one becomes the booking period in
		// single-booking mode.
		for (i = 0; i < conso.getPeriods().length; i++) {
			persistentPeriods.add(conso.getPeriods()[i].makePersistent());
		}

		/** Recreate ProfitCenterEntries - write new ones and delete old ones **/
		this.baseList.clear();
		for (ProfitCenterHolderEntryContainer Entry : (List<ProfitCenterHolderEntryContainer>) (List) conso
				.getBaseEntryContainerList()) {
			ProfitCenterHolderEntry Bookingboylocal = new ProfitCenterHolderEntry(Entry);
			baseList.add(Bookingboylocal);
		}

		/** Recreate ValueEntries - write new ones and delete old ones **/
		this.targetList.clear();

		// e.g. three target containers of which one has no account yield two entries; if none has
		// an account, the list stays empty and the quote 1.0 entry below is added.
		for (QuoteConsolidationValueEntryContainer Entry : (List<QuoteConsolidationValueEntryContainer>) (List) conso
				.getTargetEntryContainerList()) {
			if (Entry.getAccount() != null) {
				// only create a valid entry
				QuoteConsolidationValueEntry Bookingboylocal = new QuoteConsolidationValueEntry(Entry);
				targetList.add(Bookingboylocal);
			}
		}

		// default entry with quote 1.0 when no target entry is given
		if (this.targetList.isEmpty()) {
			QuoteConsolidationValueEntryContainer Entry = new QuoteConsolidationValueEntryContainer();
			Entry.setQuote(1.0);
			QuoteConsolidationValueEntry Bookingboylocal = new QuoteConsolidationValueEntry(Entry);
			targetList.add(Bookingboylocal);
		}

		// Fired once after every change, because the base level and the rebuilt base entries feed
		// the veto set.
		fireVetoerModified();

	}

	private void applyBookingUpdate(com.calnolio.summa.database.model.businessevent.EntryUpdateHandler bookingHandler) {
		Transaction transaction = Transaction.current();
		// One per-event handler, obtained for this event and its target valuation level delta, is
		// shared by every base and target entry update.
		EntryUpdateHandler.BEHandler beHandler = bookingHandler.getBEHandler(this,
				(ValuationLevelDelta) readField(targetValuationLevelIndex, transaction));

		Period[] myPeriods = getPeriods();
		// Monthly mode casts each stored period to Month, so a stored period of another kind
		// throws ClassCastException; e.g. three stored months give three update calls per base
		// entry.
		if ((Boolean) readField(consolidateEveryMonthIndex, transaction)) {
			for (Period period : myPeriods) {
				for (ProfitCenterHolderEntry entry : baseList) {
					entry.updateProfitLossConsolidation(bookingHandler, beHandler, (Month) period, null, this, this,
							(TransactionCurrency) readField(transactionCurrencyIndex, transaction));
				}
			}
		} else {
			// Single mode books only in the last period but passes all periods to each entry; base
			// entries also get the transaction currency, which target entries never receive.
			Month lastMonth = (Month) myPeriods[myPeriods.length - 1];
			for (ProfitCenterHolderEntry entry : baseList) {
				entry.updateProfitLossConsolidation(bookingHandler, beHandler, lastMonth, null, this, this,
						myPeriods, (TransactionCurrency) readField(transactionCurrencyIndex, transaction));
			}
		}

		if ((Boolean) readField(consolidateEveryMonthIndex, transaction)) {
			for (Period period : myPeriods) {
				for (QuoteConsolidationValueEntry entry : targetList) {
					entry.updateProfitLossConsolidation(bookingHandler, beHandler, (Month) period, null, this,
							this);
				}
			}
		} else {
			Month lastMonth = (Month) myPeriods[myPeriods.length - 1];
			for (QuoteConsolidationValueEntry entry : targetList) {
				entry.updateProfitLossConsolidation(bookingHandler, beHandler, lastMonth, null, this, this,
						myPeriods);
			}
		}

		// Currency, target level and, if set, profit center are registered only after every entry
		// has been booked.
		bookingHandler.registerTransactionCurrency(this,
				(TransactionCurrency) readField(transactionCurrencyIndex, transaction));
		bookingHandler.registerValuationLevel(this,
				(ValuationLevelDelta) readField(targetValuationLevelIndex, transaction));

		if ((ProfitCenter) readField(profitCenterIndex, transaction) != null) {
			bookingHandler.registerProfitCenter(this, (ProfitCenter) readField(profitCenterIndex, transaction));
		}
	}

	/**
	 * True when any candidate equals the default profit center of its own financial area; an empty
	 * set gives false.
	 */
	private boolean containsDefaultProfitCenter(Set<ProfitCenter> candidates) {
		for (ProfitCenter profitCenter : candidates) {
			if (profitCenter.getFinancialArea().getDefaultProfitCenter().equals(profitCenter)) {
				return true;
			}
		}

		return false;
	}

	/*
	 * XML Methods
	 */

	private void restoreFromXml(LNElement element) {
		// Only version_2 is accepted; a missing or different version attribute throws
		// IllegalStateException.
		if (XMLUtil.containsAttribute(element, "version")
				&& "version_2".equals(XMLUtil.getString(element, "version"))) {
			restoreFromXmlV2(element);
		} else {
			throw new IllegalStateException("Unsupported legacy version.");
		}

	}

	/**
	 * Restores the business event properties from the given element.
	 */
	private void restoreFromXmlV2(LNElement element) {
		Transaction transaction = Transaction.current();

		setPersistentMediaDocument(PersistentMediaDocument.fromXMLElement(element, "DescriptionDocument",
				"description", getObjectID()));

		// Newer data stores the enum name as an attribute; otherwise the type is read from the
		// persistentName of a persistentConsolidationMainType child through legacyInit.
		if (XMLUtil.containsAttribute(element, "consolidationMainType")) {
			writeField(ConsolidationMainType.valueOf(XMLUtil.getString(element, "consolidationMainType")),
					consolidationMainTypeIndex, transaction);
		} else {
			LNElement key = element.getChild("persistentConsolidationMainType");
			writeField(ConsolidationMainType.legacyInit(XMLUtil.getString(key, "persistentName")),
					consolidationMainTypeIndex, transaction);
		}

		// The restore context resolves the stored object ids and throws a RuntimeException when an
		// object cannot be found.
		this.setBaseValuationLevel((ValuationLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
				"baseValuationLevelOID"));
		this.setTargetValuationLevel((ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(
				element, "targetValuationLevelOID"));

		// older data may lack this attribute
		if (XMLUtil.containsAttribute(element, "transactionCurrencyOID")) {
			this.setTransactionCurrency((TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(
					element, "transactionCurrencyOID"));
		} else {
			this.setTransactionCurrency(getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency());
		}
		// the profit center may be missing
		if (XMLUtil.getLong(element, "profitCenterOID") > 0) {
			this.setProfitCenter((ProfitCenter) XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
					"profitCenterOID"));
		}

		// Period strings are appended in document order, the same order fillXMLElement writes them
		// in, which keeps the last period last.
		for (LNElement Part : (List<LNElement>) (List) element.getChild("persistentPeriods").getChildren(
				"persistentPeriod")) {
			String persistentString = XMLUtil.getString(Part, "persistentString");
			this.persistentPeriods.add(persistentString);
		}

		// A missing consolidateEveryMonth attribute restores false.
		writeField(Boolean.valueOf(XMLUtil.getBoolean(element, "consolidateEveryMonth", false)),
				consolidateEveryMonthIndex, transaction);

		ProfitCenterHolderEntry Bookingboylocal;
		for (LNElement Part : (List<LNElement>) (List) element.getChild("AccountListElement").getChildren(
				"BeAccountElement")) {
			Bookingboylocal = new ProfitCenterHolderEntry(Part);
			// legacy entries without partner get the partner item with object id 4201
			if (Bookingboylocal.getLegalEntityPartnerItem() == null) {
				Bookingboylocal.legacySetLegalEntityPartnerItem((LegalEntityPartnerItem) IdentifiableManager.current()
						.getIdentifiableThrowRuntimeException(4201L));
			}
			baseList.add(Bookingboylocal);
		}

		QuoteConsolidationValueEntry DiffBookingboylocal;
		for (LNElement Part : (List<LNElement>) (List) element.getChild("DiffAccountListElement").getChildren(
				"BeDiffAccountElement")) {
			DiffBookingboylocal = new QuoteConsolidationValueEntry(Part);
			// legacy entries without partner get the partner item with object id 4201
			if (DiffBookingboylocal.getLegalEntityPartner() == null) {
				DiffBookingboylocal.legacySetLegalEntityPartner((LegalEntityPartnerItem) IdentifiableManager.current()
						.getIdentifiableThrowRuntimeException(4201L));
			}
			targetList.add(DiffBookingboylocal);
		}

		// Unlike the false set by both constructors, a missing attribute restores true here; it is
		// written last, after the entry lists.
		writeField(Boolean.valueOf(XMLUtil.getBoolean(element, "useBookingLogicUntil80", true)),
				useBookingLogicUntil80Index, transaction);
	}

	/**
	 * Writes exactly the attributes and child elements that restoreFromXmlV2 reads, including
	 * version_2, so the two must change together.
	 */
	@Override
	protected void fillXMLElement(LNElement xmlElement) {
		Transaction transaction = Transaction.current();
		/*
		 * PropertiesXML
		 */
		xmlElement.setAttribute("version", "version_2");

		PersistentMediaDocument.fillXMLElement(xmlElement, getPersistentMediaDocument(), "DescriptionDocument");

		// The consolidation type, both valuation levels and the currency are dereferenced, so
		// writing throws NullPointerException if any of them is unset.
		xmlElement.setAttribute("consolidationMainType",
				((ConsolidationMainType) readField(consolidationMainTypeIndex, transaction)).name());

		xmlElement.setAttribute("baseValuationLevelOID",
				XMLUtil.toString(((ValuationLevel) readField(baseValuationLevelIndex, transaction)).getObjectID()));
		xmlElement.setAttribute("targetValuationLevelOID", XMLUtil.toString(((ValuationLevelDelta) readField(
				targetValuationLevelIndex, transaction)).getObjectID()));
		xmlElement.setAttribute("transactionCurrencyOID", XMLUtil.toString(((TransactionCurrency) readField(
				transactionCurrencyIndex, transaction)).getObjectID()));
		// profitCenterOID is omitted when no profit center is set, and restore sets a profit
		// center only for a positive id.
		if ((ProfitCenter) readField(profitCenterIndex, transaction) != null) {
			xmlElement.setAttribute("profitCenterOID",
					XMLUtil.toString(((ProfitCenter) readField(profitCenterIndex, transaction)).getObjectID()));
		}

		LNElement List = new LNElement("persistentPeriods");
		for (String persistentString : persistentPeriods) {
			LNElement Part = new LNElement("persistentPeriod");
			Part.setAttribute("persistentString", XMLUtil.toString(persistentString));
			List.addChild(Part);
		}
		xmlElement.addChild(List);

		xmlElement.setAttribute("consolidateEveryMonth",
				XMLUtil.toString(((Boolean) readField(consolidateEveryMonthIndex, transaction)).booleanValue()));

		LNElement AccountListElement = new LNElement("AccountListElement");
		for (ProfitCenterHolderEntry Bookingboylocal : baseList) {
			AccountListElement.addChild(Bookingboylocal.getXMLElement("BeAccountElement"));
		}
		xmlElement.addChild(AccountListElement);

		LNElement ValueListElement = new LNElement("DiffAccountListElement");
		for (QuoteConsolidationValueEntry DiffBookingboylocal : targetList) {
			ValueListElement.addChild(DiffBookingboylocal.getXMLElement("BeDiffAccountElement"));
		}
		xmlElement.addChild(ValueListElement);

		xmlElement.setAttribute("useBookingLogicUntil80",
				XMLUtil.toString(((Boolean) readField(useBookingLogicUntil80Index, transaction)).booleanValue()));
	}

	// -------------- generated -------------
	private static int consolidationMainTypeIndex = 0;

	/**
	 * Own indices are relative; readField and writeField add 10 to skip the superclass fields,
	 * matching the index - 10 switches below, e.g. profitCenterIndex 1 becomes absolute index 11.
	 */
	private static int profitCenterIndex = 1;

	private static int baseValuationLevelIndex = 2;

	private static int targetValuationLevelIndex = 3;

	private static int transactionCurrencyIndex = 4;

	private static int consolidateEveryMonthIndex = 5;

	private static int useBookingLogicUntil80Index = 6;

	private static int persistentPeriodsIndex = 7;

	private static int baseListIndex = 8;

	private static int targetListIndex = 9;

	private static int spareFieldIndex = 10;

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indices below 10 belong to the superclass, and 10 to 19 map to the own fields in the
		// order of the static indices; 20 or more throws IllegalStateException.
		if (index < 10) {
			return super._ln_getFieldValue(index);
		}

		switch (index - 10) {
		case 0:
			return consolidationMainType;
		case 1:
			return profitCenter;
		case 2:
			return baseValuationLevel;
		case 3:
			return targetValuationLevel;
		case 4:
			return transactionCurrency;
		case 5:
			return consolidateEveryMonth;
		case 6:
			return useBookingLogicUntil80;
		case 7:
			return persistentPeriods;
		case 8:
			return baseList;
		case 9:
			return targetList;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 10) {
			super._ln_setFieldValue(index, value);
			return;
		}

		switch (index - 10) {
		case 0:
			consolidationMainType = (ConsolidationMainType) value;
			return;
		case 1:
			profitCenter = (ProfitCenter) value;
			return;
		case 2:
			baseValuationLevel = (ValuationLevel) value;
			return;
		case 3:
			targetValuationLevel = (ValuationLevelDelta) value;
			return;
		case 4:
			transactionCurrency = (TransactionCurrency) value;
			return;
		case 5:
			consolidateEveryMonth = (Boolean) value;
			return;
		case 6:
			useBookingLogicUntil80 = (Boolean) value;
			return;
		case 7:
			persistentPeriods = (PersistentList<String>) value;
			return;
		case 8:
			baseList = (PersistentList<ProfitCenterHolderEntry>) value;
			return;
		case 9:
			targetList = (PersistentList<QuoteConsolidationValueEntry>) value;
			return;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Ten superclass fields plus the ten declared here, matching the 10 to 19 range handled by
		// the switches.
		return 20;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 10) {
			return super._ln_getFieldName(index);
		}

		switch (index - 10) {
		case 0:
			return "consolidationMainType";
		case 1:
			return "profitCenter";
		case 2:
			return "baseValuationLevel";
		case 3:
			return "targetValuationLevel";
		case 4:
			return "transactionCurrency";
		case 5:
			return "consolidateEveryMonth";
		case 6:
			return "useBookingLogicUntil80";
		case 7:
			return "persistentPeriods";
		case 8:
			return "baseList";
		case 9:
			return "targetList";
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Every own field reports not swapped; indices 20 and above throw IllegalStateException.
		if (index < 10) {
			return super._ln_isSwappedField(index);
		}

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
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * All scalar accessors in this class use this pair rather than the Java fields, going through
	 * the transaction's change manager at absolute index index + 10.
	 */
	private Object readField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 10, txn);
	}

	private void writeField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 10, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Only the superclass constructor runs: no defaults, lists, change event or notification are
	 * set up here, unlike in the two constructors above.
	 */
	public InterCompanyConsolidationBE(LogConstructorElement logConstructorElement) {
		super(logConstructorElement);
	}

	/**
	 * As with the log constructor, nothing beyond the superclass constructor runs here.
	 */
	public InterCompanyConsolidationBE(InstanceConstructorElement instanceConstructorElement) {
		super(instanceConstructorElement);
	}

	private static RuntimeException unwrapException(RuntimeException he) {
		return he;
	}
}

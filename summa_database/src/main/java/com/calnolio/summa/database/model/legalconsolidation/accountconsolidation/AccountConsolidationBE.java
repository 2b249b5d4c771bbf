/*
 * Holds one account consolidation business event: its settings, its period list and two entry
 * lists, and turns them into bookings. Settings live in persistent fields that are read and
 * written only through readField and writeField, which go through the transaction's change manager
 * at indices after the superclass's fields. An edit arrives as a data container:
 * updateBookingHandler first applies it with applyDataContainer, then registerBookings builds
 * bookings per month or for the last month through a SchukoWizardBookingHandler.
 * generateDataContainer works the other way, and createCopyFor and fitToTimeLevelMonthRange cut
 * that container to a month range. The replace methods rewrite referenced accounts, profit centers
 * and valuation levels, while fillXMLElement and restoreFromElement write and read a versioned XML
 * backup.
 */
package com.calnolio.summa.database.model.legalconsolidation.accountconsolidation;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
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
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationDBStatisticsUtil;
import com.calnolio.summa.database.model.legalconsolidation.SchukoStornoBookingData;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.entry.ExtendedConsolidationValueEntry;
import com.calnolio.summa.database.model.legalconsolidation.entry.ProfitCenterHolderEntry;
import com.calnolio.summa.database.model.legalconsolidation.entry.XMLValueEntryFactory;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;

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

/**
 * As a cancellation event it can give a liabilities consolidation storno bookings for the month
 * after its last period. As a KillingVetoer it names the base valuation level and the default
 * entries' subjects, whose deletion it vetoes.
 */
public class AccountConsolidationBE extends TaskableBusinessEvent implements LegalConsolidationCancellationBE, KillingVetoer, CancellationBE,
        ValueDescriptionUtil.ValueDescriptionHolder, DefaultObjectGraphMember {

    /**
     * Written as the "version" attribute by fillXMLElement; restoreFromElement rejects any backup
     * whose version attribute differs from it.
     */
    private static String xmlVersionTag = "version_2";

    /**
     * Backing fields for the persistent state. Only the _ln_ accessors touch them directly; all
     * other code goes through readField and writeField so that the transaction sees each access.
     */
    private ConsolidationMainType consolidationMainType;

    private ProfitCenter profitCenter;

    private ValuationLevel baseValuationLevel;

    private ValuationLevelDelta targetValuationLevel;

    private TransactionCurrency transactionCurrency;

    /**
     * Each period is kept as the string from Period.makePersistent. getPeriods rebuilds the Period
     * objects from these strings with PeriodFactory, in list order.
     */
    private PersistentList<String> persistentPeriods;

    /**
     * Stored as a long. restoreAttributesFromElement takes it either from a long attribute or from
     * a double passed through FormattedNumber.
     */
    private long defaultLimitValue;

    /**
     * For liabilities consolidation this is the debit side, paired with the credit account below.
     * Otherwise it is the only default difference account that gets its placement validated.
     */
    private BookableAccount defaultDifferenceOrDebitAccount;

    private BookableAccount defaultDifferenceCreditAccount;

    /**
     * The default entries. addCancellationBookings and registerBookings book through them, and
     * fillKillingVetos adds their veto subjects.
     */
    private PersistentList<ProfitCenterHolderEntry> defaultEntryList;

    /**
     * Difference entries, also booked by registerBookings. getValueDescription looks here to
     * describe this event's booking entries. After applyDataContainer the list is never empty.
     */
    private PersistentList<ExtendedConsolidationValueEntry> diffEntryList;

    /**
     * When true, registerBookings books every period as its own month and the last-period range
     * checks in createCopyFor and fitToTimeLevelMonthRange are skipped. When false and not
     * liabilities, one aggregated booking is made on the last month.
     */
    private boolean consolidateEveryMonth;

    // indices of the persistent fields, relative to the fields of the superclass
    private static int FIELD_CONSOLIDATION_MAIN_TYPE = 0;
    /**
     * Each index is added to 10 in readField and writeField, so FIELD_PROFIT_CENTER (1) addresses
     * absolute index 11.
     */
    private static int FIELD_PROFIT_CENTER = 1;
    private static int FIELD_BASE_VALUATION_LEVEL = 2;
    private static int FIELD_TARGET_VALUATION_LEVEL = 3;
    private static int FIELD_TRANSACTION_CURRENCY = 4;
    private static int FIELD_PERSISTENT_PERIODS = 5;
    private static int FIELD_DEFAULT_LIMIT_VALUE = 6;
    private static int FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT = 7;
    private static int FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT = 8;
    private static int FIELD_DEFAULT_ENTRY_LIST = 9;
    private static int FIELD_DIFF_ENTRY_LIST = 10;
    private static int FIELD_CONSOLIDATE_EVERY_MONTH = 11;
    private static int FIELD_COUNT = 12;

    /**
     * Creates a new event with empty period and entry lists and leaves every other setting unset
     * until a data container is applied. It then raises a change event for itself and tells the
     * legal consolidation manager that a posting was created now.
     */
    public AccountConsolidationBE(@NotNull TimeLevel timeLevel, @NotNull AccountingArea financialArea) {
        super(timeLevel, financialArea);

        // The lists must exist before applyDataContainer, because that method clears and refills
        // them instead of replacing them.
        this.persistentPeriods = new PersistentArrayList<>();
        this.defaultEntryList = new PersistentArrayList<>();
        this.diffEntryList = new PersistentArrayList<>();

        ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
        SummaRoot.current().getLegalConsolidationManager().postingCreated(Instant.now());
    }

    /**
     * Restores an event from an XML backup. The lists are created first because
     * restoreAttributesFromElement appends to them. Once the restore succeeds, the import is
     * recorded in the statistics under this event's object ID.
     */
    public AccountConsolidationBE(LNElement backupElement) {
        super(backupElement);

        this.persistentPeriods = new PersistentArrayList<>();
        this.defaultEntryList = new PersistentArrayList<>();
        this.diffEntryList = new PersistentArrayList<>();

        restoreFromElement(backupElement);
        LegalConsolidationDBStatisticsUtil.postingImported(getObjectID());
    }

    // constructors used by the persistence layer
    public AccountConsolidationBE(LogConstructorElement element) {
        // These constructors create no lists; the fields are expected to arrive through
        // _ln_setFieldValue.
        super(element);
    }

    public AccountConsolidationBE(InstanceConstructorElement element) {
        super(element);
    }

    @Override
    @Nullable
    public String getValueDescription(@NotNull BookingEntry bookingEntry) {
        // Only booking entries of this event are described, and only from the difference entries.
        // Entries of any other event get null.
        if (Util.equals(bookingEntry.getBusinessEvent(), this)) {
            return ValueDescriptionUtil.findValueDescription(bookingEntry, diffEntryList);
        } else {
            return null;
        }
    }

    @Override
    public Month getCancellationMonth() {
        Transaction transaction = Transaction.current();

        // Only a liabilities consolidation has a cancellation month; every other main type returns
        // null, as does an event without periods.
        if ((ConsolidationMainType) readField(FIELD_CONSOLIDATION_MAIN_TYPE, transaction) != ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
            return null;
        }

        Period[] periods = getPeriods();
        if (periods.length == 0) {
            return null;
        }
        // The last period is cast to Month and moved forward one month. For example, periods
        // ending in March give April.
        return ((Month) periods[periods.length - 1]).createMonth(1);
    }

    @Override
    public void addCancellationBookings(Month firstCancellationMonth, CancellationBE.Handler entryUpdateHandler) {
        // One handler and one SchukoStornoBookingData instance are shared by every entry, so all
        // storno bookings of this call carry this event's object ID.
        SchukoWizardBookingHandler bookingHandler = new SchukoWizardBookingHandler(this, entryUpdateHandler);
        // Storno bookings belong to the month before the first cancellation month. A first
        // cancellation month of April books the reversal against March, the last liabilities
        // month.
        Month liabilitiesMonth = firstCancellationMonth.createMonth(-1);
        SchukoStornoBookingData defaultStornoBookingData = new SchukoStornoBookingData(getObjectID());
        for (ProfitCenterHolderEntry defaultEntry : defaultEntryList) {
            defaultEntry.updateLiabilitiesConsolidation(bookingHandler, liabilitiesMonth, defaultStornoBookingData, this, this);
        }

        for (ExtendedConsolidationValueEntry diffEntry : diffEntryList) {
            diffEntry.updateLiabilitiesConsolidation(bookingHandler, liabilitiesMonth, defaultStornoBookingData, false, this, false);
        }
    }

    @Override
    public PermittedTimeLevelType getPermittedTimeLevelType() {
        // The event may be posted on both actual and planning time levels; createCopyFor still
        // refuses to copy across the two kinds.
        return PermittedTimeLevelType.ACTUAL_AND_PLANNING;
    }

    @Override
    public ValuationLevelDelta getBookingValuationLevel() {
        Transaction transaction = Transaction.current();
        // Bookings are valued at the target delta level. The base level is used only for
        // permissions, vetoes and the container.
        return (ValuationLevelDelta) readField(FIELD_TARGET_VALUATION_LEVEL, transaction);
    }

    @Override
    @NotNull
    public TransactionCurrency getTransactionCurrency() {
        Transaction transaction = Transaction.current();
        return (TransactionCurrency) readField(FIELD_TRANSACTION_CURRENCY, transaction);
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        return Symbol.BUSINESSEVENT_WIZARD;
    }

    @Override
    public BusinessEventDataContainer decimalDigitsChanged(Set<Account>[] vlSets, int[] oldDecimalDigits, int[] newDecimalDigits) {
        // Decimal digit changes leave the stored settings untouched and always report DEFAULT.
        return BusinessEventDataContainer.DEFAULT;
    }

    @Override
    public BusinessEventDataContainer replaceValuationLevelDelta(Set<ValuationLevelDelta> oldValuationLevelDeltaSet,
            ValuationLevelDelta newValuationLevelDelta) {
        Transaction transaction = Transaction.current();

        // Callers must pass a set that contains this event's current target level. Otherwise a
        // RuntimeException naming the current target is thrown and nothing is written.
        if (!oldValuationLevelDeltaSet.contains((ValuationLevelDelta) readField(FIELD_TARGET_VALUATION_LEVEL, transaction))) {
            throw new RuntimeException("my target is: " + (ValuationLevelDelta) readField(FIELD_TARGET_VALUATION_LEVEL, transaction));
        }

        if (oldValuationLevelDeltaSet.contains((ValuationLevelDelta) readField(FIELD_TARGET_VALUATION_LEVEL, transaction))) {
            writeField(newValuationLevelDelta, FIELD_TARGET_VALUATION_LEVEL, transaction);
        }

        return BusinessEventDataContainer.DEFAULT;
    }

    @Override
    public BusinessEventDataContainer replaceAccounts(Set<Account> oldAccountSet, Account newAccount) {
        Transaction transaction = Transaction.current();

        // The result is NO_CHANGES only when no entry and neither default account matched, which
        // tells the caller the event's data is unchanged.
        boolean dataChanged = false;
        for (ProfitCenterHolderEntry defaultEntry : defaultEntryList) {
            if (defaultEntry.replaceAccount(oldAccountSet, newAccount)) {
                dataChanged = true;
            }
        }

        for (ExtendedConsolidationValueEntry diffEntry : diffEntryList) {
            if (diffEntry.replaceAccount(oldAccountSet, newAccount)) {
                dataChanged = true;
            }
        }

        // The null check comes first, so an unset default account is never looked up in the set
        // and stays null.
        if ((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction) != null
                && oldAccountSet.contains((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction))) {
            dataChanged = true;
            // The new account is cast to BookableAccount, so a replacement that is not bookable
            // throws ClassCastException here.
            writeField((BookableAccount) newAccount, FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction);
        }

        if ((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction) != null
                && oldAccountSet.contains((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction))) {
            dataChanged = true;
            writeField((BookableAccount) newAccount, FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction);
        }

        if (!dataChanged) {
            return BusinessEventDataContainer.NO_CHANGES;
        }
        return BusinessEventDataContainer.DEFAULT;
    }

    @Override
    public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> oldProfitCenterSet, ProfitCenter newProfitCenter) {
        Transaction transaction = Transaction.current();

        // If an explicit profit center is in the set, it is replaced and the event counts as
        // changed.
        if ((ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction) != null
                && oldProfitCenterSet.contains((ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction))) {
            setProfitCenter(newProfitCenter);
            return BusinessEventDataContainer.DEFAULT;
        }

        // An event without an explicit profit center still reports DEFAULT when the accounting
        // area's default profit center is among the replaced ones. The field itself stays null.
        if ((ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction) == null && isDefaultProfitCenterIn(oldProfitCenterSet)) {
            return BusinessEventDataContainer.DEFAULT;
        }

        return BusinessEventDataContainer.NO_CHANGES;
    }

    @Override
    public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] affectedAccountSets,
            TransactionCategory[] correspondingOldTransactionCategories, TransactionCategory newTransactionCategory) {
        // One helper built from the affected account sets and the new category is shared by every
        // entry of both lists. The result is always DEFAULT.
        TransactionTypeChangeHelper helper = new TransactionTypeChangeHelper(affectedAccountSets, newTransactionCategory);

        for (ExtendedConsolidationValueEntry entry : diffEntryList) {
            entry.transactionCategoryChange(helper);
        }

        for (ProfitCenterHolderEntry entry : defaultEntryList) {
            entry.transactionCategoryChange(helper);
        }

        return BusinessEventDataContainer.DEFAULT;
    }

    @Override
    public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper helper) {
        Transaction transaction = Transaction.current();

        // A liabilities consolidation needs both default difference accounts and every entry
        // account placed in general and sub ledger. Every other main type needs them only in the
        // sub ledger, and there the credit default account is not checked.
        if((ConsolidationMainType) readField(FIELD_CONSOLIDATION_MAIN_TYPE, transaction) == ConsolidationMainType.LIABILITIES_CONSOLIDATION)
        {
            helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                    (BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction));
            helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                    (BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction));
            
            for(ProfitCenterHolderEntry entry : defaultEntryList)
            {
        	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, entry.getAccount());
            }
            
            for(ExtendedConsolidationValueEntry entry : diffEntryList)
            {
        	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, entry.getAccount());
            }
        }
        else
        {
            helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
                    (BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction));
            
            for(ProfitCenterHolderEntry entry : defaultEntryList)
            {
        	helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, entry.getAccount());
            }
            
            for(ExtendedConsolidationValueEntry entry : diffEntryList)
            {
        	helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, entry.getAccount());
            }
        }

    }

    @Override
    public BusinessEventDataContainer generateDataContainer() {
        Transaction transaction = Transaction.current();

        AccountConsolidationBEDataContainer dataContainer = new AccountConsolidationBEDataContainer();
        // The superclass fills the common part from the time level and accounting area, and the
        // rest is copied from this event's fields below.
        super.fillDataContainer(dataContainer, getTimeLevel(), getFinancialArea());

        dataContainer.setConsolidationMainType((ConsolidationMainType) readField(FIELD_CONSOLIDATION_MAIN_TYPE, transaction));
        // The base level, the target level and the currency are dereferenced without a null check,
        // so they must be set before a container is generated. The profit center and the default
        // accounts may be null and are then passed on as null.
        dataContainer.setBaseValuationLevel(((ValuationLevel) readField(FIELD_BASE_VALUATION_LEVEL, transaction)).createIdentifiableView());
        dataContainer.setTargetValuationLevel(((ValuationLevelDelta) readField(FIELD_TARGET_VALUATION_LEVEL, transaction)).createIdentifiableView());
        dataContainer.setProfitCenter(((ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction) != null)
                ? ((ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction)).createIdentifiableView() : null);
        dataContainer.setTransactionCurrency(((TransactionCurrency) readField(FIELD_TRANSACTION_CURRENCY, transaction)).createIdentifiableView());
        dataContainer.setPeriods(getPeriods());
        // The limit and the monthly flag are unboxed from the change manager, so both must have
        // been written, as applyDataContainer and restoreAttributesFromElement do.
        dataContainer.setDefaultLimitValue((Long) readField(FIELD_DEFAULT_LIMIT_VALUE, transaction));
        dataContainer.setConsolidateEveryMonth((Boolean) readField(FIELD_CONSOLIDATE_EVERY_MONTH, transaction));

        List<ProfitCenterHolderEntryContainer> defaultEntryContainerList = new ArrayList<>(defaultEntryList.size());
        for (ProfitCenterHolderEntry entry : defaultEntryList) {
            // Each entry gets the full period array, so its container covers exactly the event's
            // periods, in the same order.
            defaultEntryContainerList.add(entry.createContainer(getPeriods()));
        }
        dataContainer.setDefaultEntryContainerList(defaultEntryContainerList);

        List<ExtendedConsolidationValueEntryContainer> diffEntryDataContainerList = new ArrayList<>(diffEntryList.size());
        for (ExtendedConsolidationValueEntry diffEntry : diffEntryList) {
            diffEntryDataContainerList.add(diffEntry.createContainer(getPeriods()));
        }
        dataContainer.setDiffEntryContainerList(diffEntryDataContainerList);

        dataContainer
                .setDefaultDifferenceOrDebitAccount(((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction) != null)
                        ? ((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction)).createIdentifiableView()
                        : null);

        dataContainer
                .setDefaultDifferenceCreditAccount(((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction) != null)
                        ? ((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction)).createIdentifiableView()
                        : null);

        return dataContainer;
    }

    @Override
    public BusinessEvent newInstance(Journal theJournal) {
        // The copy is a fresh, empty event for the journal's time level and accounting area. Only
        // the description document is copied, under the new event's object ID.
        AccountConsolidationBE be = new AccountConsolidationBE(theJournal.getTimeLevel(), (AccountingArea) theJournal.getFinancialArea());
        be.setPersistentMediaDocument(PersistentMediaDocument.createCopy(getPersistentMediaDocument(), be.getObjectID()));

        return be;
    }

    @Override
    public BusinessEventDataContainer createCopyFor(Journal oldJournal) {
        Transaction transaction = Transaction.current();

        // A copy is refused when it would cross between actual and planning levels or between
        // accounting areas.
        if ((getTimeLevel() instanceof PlanningTimeLevel && oldJournal.getTimeLevel() instanceof ActualTimeLevel)
                || (getTimeLevel() instanceof ActualTimeLevel && oldJournal.getTimeLevel() instanceof PlanningTimeLevel)) {
            return BusinessEventDataContainer.INVALID_MONTHRANGE;
        } else if (!getFinancialArea().equals(oldJournal.getFinancialArea())) {
            return BusinessEventDataContainer.INVALID_MONTHRANGE;
        }
        Period[] periods = getPeriods();
        // The period list must not be empty here, or reading the last period throws.
        Period lastPeriods = periods[periods.length - 1];
        MonthRange justEntriedMonthRange = oldJournal.getTimeLevel().getUsableMonthRange();
        // An aggregated event, one that is not booked every month, cannot be copied when its last
        // period lies after the target's usable range. With periods January to June and a range
        // ending in May, June is after May, so the result is INVALID_MONTHRANGE.
        if (!(Boolean) readField(FIELD_CONSOLIDATE_EVERY_MONTH, transaction) && lastPeriods.after(justEntriedMonthRange.getLastMonth())) {
            return BusinessEventDataContainer.INVALID_MONTHRANGE;
        }

        // Only the parts of the periods inside the target range survive. Periods January to June
        // with a range from March give March to June, and no overlap at all is refused.
        periods = getPeriodsInRange(justEntriedMonthRange);
        if (periods.length == 0) {
            return BusinessEventDataContainer.INVALID_MONTHRANGE;
        }
        AccountConsolidationBEDataContainer dataContainer = (AccountConsolidationBEDataContainer) generateDataContainer();
        dataContainer.fitToMonthRange(periods);
        return dataContainer;
    }

    @Override
    @NotNull
    public UIText getBusinessEventType() {
        // The UI label is German text.
        return UIText.DE("Assistent");
    }

    @Override
    public String[] getDPSectionJavaClassNamesForTaskView() {
        // The client section is named by its fully qualified class name as a string.
        return new String[] { "com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation.AccountConsolidationBEDPSection", };
    }

    @Override
    public boolean hasUserReadPermission(PermissionStore permissionStore) {
        Transaction transaction = Transaction.current();
        // The checks run in order: profit center, then base level, then target level, then the
        // superclass. The first refusal returns false without checking the rest.
        if (!BusinessEventPermissionUtil.grantsProfitCenter(this, (ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction), permissionStore,
                false)) {
            return false;
        } else if (!BusinessEventPermissionUtil.grantsValuationLevel((ValuationLevel) readField(FIELD_BASE_VALUATION_LEVEL, transaction),
                permissionStore, false)) {
            return false;
        } else if (!BusinessEventPermissionUtil.grantsValuationLevel((ValuationLevelDelta) readField(FIELD_TARGET_VALUATION_LEVEL, transaction),
                permissionStore, false)) {
            return false;
        } else {
            return super.hasUserReadPermission(permissionStore);
        }
    }

    /**
     * Returns null when an aggregated event's last period lies beyond monthRange, or when no
     * period overlaps it. Returns a fitted container when some periods were cut. Returns the
     * unchanged container when monthRange ends with the last period, and NO_CHANGES otherwise.
     */
    @Override
    protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange monthRange) {
        Transaction transaction = Transaction.current();
        Period[] periods = getPeriods();
        // As in createCopyFor, the period list must not be empty.
        Period lastPeriods = periods[periods.length - 1];
        MonthRange justEntriedMonthRange = monthRange;
        if (!(Boolean) readField(FIELD_CONSOLIDATE_EVERY_MONTH, transaction) && lastPeriods.after(justEntriedMonthRange.getLastMonth())) {
            return null;
        }

        periods = getPeriodsInRange(justEntriedMonthRange);
        AccountConsolidationBEDataContainer dataContainer = (AccountConsolidationBEDataContainer) generateDataContainer();
        if (periods.length == 0) {
            dataContainer.clearValues();
            return null;
        } else if (!Util.equals(periods, getPeriods())) {
            dataContainer.fitToMonthRange(periods);
            return dataContainer;
        } else if (monthRange.getLastMonth().equals(getPeriods()[getPeriods().length - 1].getLastMonth())) {
            return dataContainer;
        } else {
            return BusinessEventDataContainer.NO_CHANGES;
        }
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blockListToFill) {

    }

    @Override
    protected boolean isClosable() {
        // Events of this type may always be closed.
        return true;
    }

    @Override
    protected void updateBookingHandler(BusinessEventDataContainer dataContainer, EntryUpdateHandler bookingHandler) {
        // The container is applied first because registerBookings reads only the stored fields.
        // Any other container type is ignored, and bookings are registered from the current state.
        if (dataContainer instanceof AccountConsolidationBEDataContainer) {
            applyDataContainer((AccountConsolidationBEDataContainer) dataContainer);
        }
        registerBookings(bookingHandler);

    }

    /**
     * Builds a new array from the stored strings on every call, so repeated calls rebuild the
     * periods each time. With no periods stored the array is empty.
     */
    Period[] getPeriods() {
        Period[] periods = new Period[persistentPeriods.size()];
        for (int i = 0; i < persistentPeriods.size(); i++) {
            periods[i] = PeriodFactory.createPeriod(persistentPeriods.get(i));
        }
        return periods;

    }

    private void setTransactionCurrency(TransactionCurrency transCur) {
        Transaction transaction = Transaction.current();

        // A null currency is rejected. An equal currency is left as it is, so no field write is
        // recorded.
        if (transCur == null) {
            throw new IllegalArgumentException("snh: No TransactionCurrency set!");
        } else if (transCur.equals((TransactionCurrency) readField(FIELD_TRANSACTION_CURRENCY, transaction))) {
            return;
        }
        writeField(transCur, FIELD_TRANSACTION_CURRENCY, transaction);
    }

    /**
     * Keeps, in order, the intersection of each period with the range and drops periods that do
     * not touch it. A cut period becomes its overlap, so the result can differ from getPeriods in
     * both count and content.
     */
    private Period[] getPeriodsInRange(MonthRange monthRange) {
        Period[] periods = new Period[0];
        for (Period period : getPeriods()) {
            Period intersection = period.getInterSection(monthRange);
            if (intersection != null) {
                periods = (Period[]) ArrayUtil.addToArray(periods, intersection, new Period[0]);
            }
        }
        return periods;
    }

    /**
     * Null is accepted and means no explicit profit center. Unlike the base level setter, it
     * writes without an equality check.
     */
    private void setProfitCenter(ProfitCenter pCenter) {
        Transaction transaction = Transaction.current();
        writeField(pCenter, FIELD_PROFIT_CENTER, transaction);
    }

    @Override
    public ProfitCenter getProfitCenterForBooking() {
        // May return null when no explicit profit center is set.
        Transaction transaction = Transaction.current();
        return (ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction);
    }

    private void setBaseValuationLevel(ValuationLevel newBaseValuationLevel) {
        Transaction transaction = Transaction.current();

        // The new level must not be null, since equals is called on it. An unchanged level skips
        // both the write and the vetoer notification.
        if (newBaseValuationLevel.equals((ValuationLevel) readField(FIELD_BASE_VALUATION_LEVEL, transaction))) {
            return;
        }

        writeField(newBaseValuationLevel, FIELD_BASE_VALUATION_LEVEL, transaction);
        // The base level is a veto subject in fillKillingVetos, so the vetoer is told that its
        // subjects changed.
        fireVetoerModified();
    }

    @Override
    public void fillKillingVetos(KillingVetoableSet theVetoableSet) {
        Transaction transaction = Transaction.current();
        // Only the base level and the default entries' subjects are added. The target level and
        // the difference entries veto nothing here.
        theVetoableSet.add((ValuationLevel) readField(FIELD_BASE_VALUATION_LEVEL, transaction));
        for (ProfitCenterHolderEntry defaultEntry : defaultEntryList) {
            defaultEntry.fillKillingVetoerSubjects(theVetoableSet);
        }
    }

    private void setTargetValuationLevel(ValuationLevelDelta newTargetValuationLevel) {
        Transaction transaction = Transaction.current();
        // Writes without an equality check and without notifying the vetoer, because the target
        // level is not a veto subject.
        writeField(newTargetValuationLevel, FIELD_TARGET_VALUATION_LEVEL, transaction);
    }

    private void applyDataContainer(AccountConsolidationBEDataContainer dataContainer) {
        Transaction transaction = Transaction.current();

        // The main type is written before previousStornoMonth is taken. Both cancellation months
        // below are therefore computed with the new type and differ only in the periods.
        writeField(dataContainer.getConsolidationMainType(), FIELD_CONSOLIDATION_MAIN_TYPE, transaction);
        setBaseValuationLevel(ValuationLevel.class.cast(IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(dataContainer.getBaseValuationLevel().getObjectID())));
        setTargetValuationLevel(ValuationLevelDelta.class.cast(IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(dataContainer.getTargetValuationLevel().getObjectID())));
        // The profit center may be absent in the container and then becomes null. A missing
        // currency reaches setTransactionCurrency as null and is rejected there.
        setProfitCenter(ProfitCenter.class.cast(SarahServerUtil.getIdentifiableOrNull(dataContainer.getProfitCenter())));
        setTransactionCurrency(TransactionCurrency.class.cast(SarahServerUtil.getIdentifiableOrNull(dataContainer.getTransactionCurrency())));

        // Taken before the periods are replaced, so it is the cancellation month of the old period
        // list. A non-liabilities type or no old periods gives null.
        Month previousStornoMonth = getCancellationMonth();
        persistentPeriods.clear();
        for (Period period : dataContainer.getPeriods()) {
            persistentPeriods.add(period.makePersistent());
        }

        Month currentMonthAfterPeriodsSet = getCancellationMonth();

        writeField(dataContainer.getDefaultLimitValue(), FIELD_DEFAULT_LIMIT_VALUE, transaction);
        // An absent default account in the container clears the field. A present one is looked up
        // by object ID, and a missing object throws.
        writeField((dataContainer.getDefaultDifferenceOrDebitAccount() == null) ? null : BookableAccount.class
                .cast(IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                        dataContainer.getDefaultDifferenceOrDebitAccount().getObjectID())), FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction);

        writeField((dataContainer.getDefaultDifferenceCreditAccount() == null) ? null : BookableAccount.class
                .cast(IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                        dataContainer.getDefaultDifferenceCreditAccount().getObjectID())), FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction);

        writeField(dataContainer.isConsolidateEveryMonth(), FIELD_CONSOLIDATE_EVERY_MONTH, transaction);

        // Entries are rebuilt from the container, not merged, so entries left out of the container
        // are dropped.
        defaultEntryList.clear();
        for (ProfitCenterHolderEntryContainer entryContainer : (List<ProfitCenterHolderEntryContainer>) (List) dataContainer
                .getDefaultEntryContainerList()) {
            ProfitCenterHolderEntry entry = new ProfitCenterHolderEntry(entryContainer);
            defaultEntryList.add(entry);
        }

        // The first difference entry container is validated before the difference list is rebuilt.
        dataContainer.validateFirstDiffEntryContainer();

        diffEntryList.clear();
        List<ExtendedConsolidationValueEntryContainer> diffEntryContainerList = (List<ExtendedConsolidationValueEntryContainer>) (List) dataContainer
                .getDiffEntryContainerList();
        for (ExtendedConsolidationValueEntryContainer entryContainer : diffEntryContainerList) {
            // Containers without an account are skipped. With containers A, none and B, the list
            // becomes A and B.
            if (entryContainer.getAccount() != null) {
                diffEntryList.add(new ExtendedConsolidationValueEntry(entryContainer));
            }
        }
        boolean addDefaultDiff = false;
        // If nothing was kept and the first container has no account, that first container is
        // still added, so the list is never empty. The container list itself must hold at least
        // one element in this case, or get(0) throws.
        if (diffEntryList.size() == 0 && diffEntryContainerList.get(0).getAccount() == null) {
            addDefaultDiff = true;
        }

        if (addDefaultDiff) {
            diffEntryList.add(new ExtendedConsolidationValueEntry(diffEntryContainerList.get(0)));
        }

        // Both are triggered after all fields and lists are written, so listeners see the final
        // state. The vetoer is notified because the default entries, which are veto subjects, were
        // replaced.
        scheduleModelEditEvent();

        fireVetoerModified();

        // When a liabilities event on an actual level ends earlier than before, actual values are
        // reported as changed from the new last period. Periods that once ended in June
        // (cancellation July) and now end in April (cancellation May) report changes from April.
        if (previousStornoMonth != null && currentMonthAfterPeriodsSet != null) {
            if (currentMonthAfterPeriodsSet.before(previousStornoMonth) && getTimeLevel() instanceof ActualTimeLevel) {
                SummaRoot.current().getTimeLevelModel().actualTimeLevelValuesChanged(currentMonthAfterPeriodsSet.createMonth(-1), getFinancialArea());
            }
        }
    }

    private void registerBookings(EntryUpdateHandler bookingHandler) {
        Transaction transaction = Transaction.current();
        // One handler wraps the caller's booking handler for all bookings of this call.
        SchukoWizardBookingHandler handler = new SchukoWizardBookingHandler(this, bookingHandler);
        Period[] periods = getPeriods();

        // aggregating or replace liabilities
        boolean isLiabilities = (ConsolidationMainType) readField(FIELD_CONSOLIDATION_MAIN_TYPE, transaction) == ConsolidationMainType.LIABILITIES_CONSOLIDATION;
        // Liabilities and monthly events book every period as its own month, which needs each
        // period to be a Month.
        if (((Boolean) readField(FIELD_CONSOLIDATE_EVERY_MONTH, transaction)) || (isLiabilities)) {
            for (Period period : periods) {
                Month month = (Month) period;
                for (ProfitCenterHolderEntry entry : defaultEntryList) {
                    entry.updateLiabilitiesConsolidation(handler, month, null, this, this);
                }
                // A storno for a liabilities month is booked only if the first day of the
                // following month lies in the time level's usable range. With a usable range of
                // January to December, a December period gets no storno.
                if ((isLiabilities) && (getTimeLevel().getUsableMonthRange().contains(month.createMonth(1).getFirstDay()))) {
                    SchukoStornoBookingData storno = new SchukoStornoBookingData(getObjectID());
                    for (ProfitCenterHolderEntry entry : defaultEntryList) {
                        entry.updateLiabilitiesConsolidation(handler, month, storno, this, this);
                    }
                }
            }
        } else {
            // Aggregated events book once, on the last month, and pass the whole period array
            // along. At least one period is required.
            Month lastMonth = (Month) periods[periods.length - 1];
            for (ProfitCenterHolderEntry entry : defaultEntryList) {
                entry.updateLiabilitiesConsolidation(handler, lastMonth, null, this, this, periods);
            }
        }

        // aggregating or replace liabilities
        if (((Boolean) readField(FIELD_CONSOLIDATE_EVERY_MONTH, transaction)) || (isLiabilities)) {
            for (Period period : periods) {
                Month month = (Month) period;
                for (ExtendedConsolidationValueEntry entry : diffEntryList) {
                    entry.updateLiabilitiesConsolidation(handler, month, null, false, this, false);
                }
                if ((isLiabilities) && (getTimeLevel().getUsableMonthRange().contains(month.createMonth(1).getFirstDay()))) {
                    SchukoStornoBookingData storno = new SchukoStornoBookingData(getObjectID());
                    for (ExtendedConsolidationValueEntry entry : diffEntryList) {
                        entry.updateLiabilitiesConsolidation(handler, month, storno, false, this, false);
                    }
                }
            }
        } else {
            Month lastMonth = (Month) periods[periods.length - 1];
            for (ExtendedConsolidationValueEntry entry : diffEntryList) {
                entry.updateLiabilitiesConsolidation(handler, lastMonth, null, false, this, periods, false);
            }
        }

        // The referenced target level, currency and any set default accounts and profit center are
        // registered with the caller's handler. Unset optional references are skipped.
        bookingHandler.registerValuationLevel(this, (ValuationLevelDelta) readField(FIELD_TARGET_VALUATION_LEVEL, transaction));
        bookingHandler.registerTransactionCurrency(this, (TransactionCurrency) readField(FIELD_TRANSACTION_CURRENCY, transaction));

        if ((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction) != null) {
            bookingHandler.registerAccount(this, (BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction));
        }
        if ((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction) != null) {
            bookingHandler.registerAccount(this, (BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction));
        }
        if ((ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction) != null) {
            bookingHandler.registerProfitCenter(this, (ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction));
        }
    }

    /**
     * Compares the accounting area's default profit center with each member of the set. That
     * default must therefore be non-null, and an empty set gives false.
     */
    private boolean isDefaultProfitCenterIn(Set<ProfitCenter> oldProfitCenterSet) {
        for (ProfitCenter pc : oldProfitCenterSet) {
            if (getFinancialArea().getDefaultProfitCenter().equals(pc)) {
                return true;
            }
        }
        return false;
    }

    /* *** *** *** XML SUPPORT *** *** *** */
    /**
     * restores data from backup
     * 
     * @param mainNode
     *            main element that holds all important account consolidation details
     */
    private void restoreFromElement(LNElement mainNode) {
        // A backup is accepted only if it carries a version attribute equal to xmlVersionTag.
        // Otherwise IllegalStateException is thrown and nothing is restored.
        if (!(XMLUtil.containsAttribute(mainNode, "version") && xmlVersionTag.equals(XMLUtil.getString(mainNode, "version")))) {
            throw new IllegalStateException("Unsupported legacy version.");
        }
        restoreAttributesFromElement(mainNode);
    }

    private void restoreAttributesFromElement(LNElement mainNode) {
        Transaction transaction = Transaction.current();

        // Newer backups store the enum name. Older ones hold a child element whose persistentName
        // goes through ConsolidationMainType.legacyInit.
        if (XMLUtil.containsAttribute(mainNode, "consolidationMainType")) {
            writeField(ConsolidationMainType.valueOf(XMLUtil.getString(mainNode, "consolidationMainType")), FIELD_CONSOLIDATION_MAIN_TYPE,
                    transaction);
        } else {
            writeField(ConsolidationMainType.legacyInit(XMLUtil.getString(mainNode.getChild("persistentConsolidationMainType"),
                    "persistentName")), FIELD_CONSOLIDATION_MAIN_TYPE, transaction);
        }

        setPersistentMediaDocument(PersistentMediaDocument.fromXMLElement(mainNode, "DescriptionDocument", "description", getObjectID()));

        // The valuation levels are required: a missing referenced object throws.
        setBaseValuationLevel(ValuationLevel.class.cast(XMLRestoreContext.getIdentifiableThrowRuntimeException(mainNode, "baseValuationLevelOID")));
        setTargetValuationLevel(ValuationLevelDelta.class.cast(XMLRestoreContext.getIdentifiableThrowRuntimeException(mainNode,
                "targetValuationLevelOID")));
        // Without a stored currency, the accounting area's default transaction currency is used.
        if (XMLUtil.containsAttribute(mainNode, "transactionCurrencyOID")) { // check if a saved OID for transactionCurrency exists
            setTransactionCurrency(TransactionCurrency.class.cast(XMLRestoreContext.getIdentifiableThrowRuntimeException(mainNode,
                    "transactionCurrencyOID")));
        } else {
            setTransactionCurrency(getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency());
        }
        // Without a stored profit center the field is left unset, meaning no explicit profit
        // center.
        if (XMLUtil.containsAttribute(mainNode, "profitCenterOID")) {
            setProfitCenter(ProfitCenter.class.cast(XMLRestoreContext.getIdentifiableThrowRuntimeException(mainNode, "profitCenterOID")));
        }

        // Period strings are appended as stored and not checked, which relies on the list being
        // empty from the constructor.
        LNElement persistentPeriodsElement = mainNode.getChild("persistentPeriods");
        List<LNElement> persistentPeriodList = (List<LNElement>) (List) persistentPeriodsElement.getChildren("persistentPeriod");
        for (LNElement persistentPeriodElement : persistentPeriodList) {
            String persistentPeriodString = XMLUtil.getString(persistentPeriodElement, "persistentString");
            persistentPeriods.add(persistentPeriodString);
        }

        // Handles the single difference account of older backups. For liabilities with the saldo
        // switch enabled, debit and credit become the ledger's debit and credit switch accounts;
        // without the switch the same account fills both. Other main types keep only the debit
        // side.
        if (XMLUtil.containsAttribute(mainNode, "defaultDifferenceAccountOID")) {
            writeField(BookableAccount.class
                    .cast(XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(mainNode, "defaultDifferenceAccountOID"))),
                    FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction);
            if ((ConsolidationMainType) readField(FIELD_CONSOLIDATION_MAIN_TYPE, transaction) == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
                if (((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction)).isAccountSaldoSwitchEnabled()) {
                    writeField(SummaRoot.current().getLedgerSaldoSwitchHandler()
                            .getDebitSaldoSwitchAccount((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction)),
                            FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction);
                    writeField(SummaRoot.current().getLedgerSaldoSwitchHandler()
                            .getCreditSaldoSwitchAccount((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction)),
                            FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction);
                } else {
                    writeField((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction),
                            FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction);
                }

            }
        }

        // The separate debit and credit attributes are read after the single-account one, so when
        // both forms are present they win.
        if (XMLUtil.containsAttribute(mainNode, "defaultDifferenceDebitAccountOID")) {
            writeField(BookableAccount.class.cast(XMLRestoreContext
                    .getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(mainNode, "defaultDifferenceDebitAccountOID"))),
                    FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction);
        }

        if (XMLUtil.containsAttribute(mainNode, "defaultDifferenceCreditAccountOID")) {
            writeField(BookableAccount.class.cast(XMLRestoreContext
                    .getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(mainNode, "defaultDifferenceCreditAccountOID"))),
                    FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction);
        }

        // Prefers the long defaultCriticalValue. Otherwise defaultLimitValue is read as a double
        // and passed through FormattedNumber with two decimal digits to get the long.
        if (XMLUtil.containsAttribute(mainNode, "defaultCriticalValue")) {
            writeField(XMLUtil.getLong(mainNode, "defaultCriticalValue"), FIELD_DEFAULT_LIMIT_VALUE, transaction);
        } else {
            double limitValue = XMLUtil.getDouble(mainNode, "defaultLimitValue");
            writeField(new FormattedNumber(limitValue, 2, true).longValue(), FIELD_DEFAULT_LIMIT_VALUE, transaction);
        }

        // A backup without the attribute restores as not booked every month.
        writeField(XMLUtil.getBoolean(mainNode, "consolidateEveryMonth", false), FIELD_CONSOLIDATE_EVERY_MONTH, transaction);

        LNElement accountListElem = mainNode.getChild("AccountListElement");
        List<LNElement> accountElements = (List<LNElement>) (List) accountListElem.getChildren("BeAccountElement");
        for (LNElement element : accountElements) {
            // Elements of the master saldo switch legacy case go through XMLValueEntryFactory and
            // may yield several entries, so their results are added as a group.
            if (XMLValueEntryFactory.isMasterSaldoSwitchLegacyCase(element)) {
                defaultEntryList.addAll(XMLValueEntryFactory.legacyCreateProfitCenterHolderEntry(element, false));
            } else {
                ProfitCenterHolderEntry entry = new ProfitCenterHolderEntry(element);
                if (entry.getLegalEntityPartnerItem() == null) {
                    // fallback partner item for legacy entries without one
                    entry.legacySetLegalEntityPartnerItem((LegalEntityPartnerItem) IdentifiableManager.current()
                            .getIdentifiableThrowRuntimeException(4201L));
                }
                defaultEntryList.add(entry);
            }
        }

        LNElement diffAccountListElem = mainNode.getChild("DiffAccountListElement");
        List<LNElement> diffElements = (List<LNElement>) (List) diffAccountListElem.getChildren("BeDiffAccountElement");
        // Difference entries are restored the same way as the default entries above, using the
        // partner in place of the partner item.
        for (LNElement element : diffElements) {
            if (XMLValueEntryFactory.isMasterSaldoSwitchLegacyCase(element)) {
                diffEntryList.addAll(XMLValueEntryFactory.legacyCreate(element, ExtendedConsolidationValueEntry.class, false));
            } else {
                ExtendedConsolidationValueEntry entry = new ExtendedConsolidationValueEntry(element);
                if (entry.getLegalEntityPartner() == null) {
                    // fallback partner item for legacy entries without one
                    entry.legacySetLegalEntityPartner((LegalEntityPartnerItem) IdentifiableManager.current()
                            .getIdentifiableThrowRuntimeException(4201L));
                }
                diffEntryList.add(entry);
            }
        }
    }

    @Override
    protected void fillXMLElement(LNElement mainElement) {
        Transaction transaction = Transaction.current();

        // The version and description come first; restoreFromElement checks the version before
        // anything else is read.
        mainElement.setAttribute("version", xmlVersionTag);
        PersistentMediaDocument.fillXMLElement(mainElement, getPersistentMediaDocument(), "DescriptionDocument");

        // The main type is saved by enum name, so restore takes the valueOf branch. The base
        // level, target level and currency are dereferenced and must be set.
        mainElement.setAttribute("consolidationMainType", ((ConsolidationMainType) readField(FIELD_CONSOLIDATION_MAIN_TYPE, transaction)).name());
        mainElement.setAttribute("baseValuationLevelOID",
                XMLUtil.toString(((ValuationLevel) readField(FIELD_BASE_VALUATION_LEVEL, transaction)).getObjectID()));
        mainElement.setAttribute("targetValuationLevelOID",
                XMLUtil.toString(((ValuationLevelDelta) readField(FIELD_TARGET_VALUATION_LEVEL, transaction)).getObjectID()));
        mainElement.setAttribute("transactionCurrencyOID",
                XMLUtil.toString(((TransactionCurrency) readField(FIELD_TRANSACTION_CURRENCY, transaction)).getObjectID()));

        // Optional references are written only when set. The debit account goes under
        // defaultDifferenceDebitAccountOID, which restore reads after any legacy single-account
        // attribute.
        if ((ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction) != null) {
            mainElement.setAttribute("profitCenterOID",
                    XMLUtil.toString(((ProfitCenter) readField(FIELD_PROFIT_CENTER, transaction)).getObjectID()));
        }
        if ((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction) != null) {
            mainElement.setAttribute("defaultDifferenceDebitAccountOID",
                    XMLUtil.toString(((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT, transaction)).getObjectID()));
        }
        if ((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction) != null) {
            mainElement.setAttribute("defaultDifferenceCreditAccountOID",
                    XMLUtil.toString(((BookableAccount) readField(FIELD_DEFAULT_DIFFERENCE_CREDIT_ACCOUNT, transaction)).getObjectID()));
        }

        // The limit is written as defaultLimitValue, with no defaultCriticalValue, so restore
        // reads it back through the double and FormattedNumber path.
        mainElement.setAttribute("defaultLimitValue", XMLUtil.toString(((Long) readField(FIELD_DEFAULT_LIMIT_VALUE, transaction)).longValue()));
        mainElement.setAttribute("consolidateEveryMonth",
                XMLUtil.toString(((Boolean) readField(FIELD_CONSOLIDATE_EVERY_MONTH, transaction)).booleanValue()));

        // Periods are saved in list order as their stored strings, matching the order restore
        // appends them in.
        LNElement persistentPeriodsElement = new LNElement("persistentPeriods");
        for (String persistentPeriod : persistentPeriods) {
            LNElement persistentPeriodElement = new LNElement("persistentPeriod");
            persistentPeriodElement.setAttribute("persistentString", XMLUtil.toString(persistentPeriod));
            persistentPeriodsElement.addChild(persistentPeriodElement);
        }
        mainElement.addChild(persistentPeriodsElement);

        LNElement accountListElem = new LNElement("AccountListElement");
        for (ProfitCenterHolderEntry accountEntry : defaultEntryList) {
            accountListElem.addChild(accountEntry.getXMLElement("BeAccountElement"));
        }
        mainElement.addChild(accountListElem);

        LNElement diffAccountListElem = new LNElement("DiffAccountListElement");
        for (ExtendedConsolidationValueEntry diffAccountEntry : diffEntryList) {
            diffAccountListElem.addChild(diffAccountEntry.getXMLElement("BeDiffAccountElement"));
        }
        mainElement.addChild(diffAccountListElem);
    }

    /* *** *** *** PERSISTENCE SUPPORT *** *** *** */

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 9 belong to the superclass. Indices 10 to 21 map, in FIELD_ order, onto
        // this class's fields, so 14 becomes case 4, the transaction currency. Any other index
        // throws.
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
                return persistentPeriods;
            case 6:
                return defaultLimitValue;
            case 7:
                return defaultDifferenceOrDebitAccount;
            case 8:
                return defaultDifferenceCreditAccount;
            case 9:
                return defaultEntryList;
            case 10:
                return diffEntryList;
            case 11:
                return consolidateEveryMonth;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Uses the same index mapping as _ln_getFieldValue. Each value is cast to its field's
        // type, and the limit and the monthly flag are unboxed.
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
                persistentPeriods = (PersistentList<String>) value;
                return;
            case 6:
                defaultLimitValue = (Long) value;
                return;
            case 7:
                defaultDifferenceOrDebitAccount = (BookableAccount) value;
                return;
            case 8:
                defaultDifferenceCreditAccount = (BookableAccount) value;
                return;
            case 9:
                defaultEntryList = (PersistentList<ProfitCenterHolderEntry>) value;
                return;
            case 10:
                diffEntryList = (PersistentList<ExtendedConsolidationValueEntry>) value;
                return;
            case 11:
                consolidateEveryMonth = (Boolean) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // 10 superclass fields plus 12 fields of this class.
        return 22;
    }

    @Override
    public String _ln_getFieldName(int index) {
        // Names match the Java field names and follow the same index mapping as the accessors.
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
                return "persistentPeriods";
            case 6:
                return "defaultLimitValue";
            case 7:
                return "defaultDifferenceOrDebitAccount";
            case 8:
                return "defaultDifferenceCreditAccount";
            case 9:
                return "defaultEntryList";
            case 10:
                return "diffEntryList";
            case 11:
                return "consolidateEveryMonth";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of this class's twelve fields is kept as swap data; indices of the superclass are
        // answered by the superclass.
        if (index < 10) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 10) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    // persistent fields are read and written through the change manager, after the 10 fields of the superclass
    private Object readField(int index, Transaction transaction) {
        // Returns the value visible in the given transaction from its change manager rather than
        // the raw backing field.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 10, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        // Records the write with the transaction's change manager, which then sets the backing
        // field through _ln_setFieldValue.
        _ln_getChangeManager(transaction).setFieldValue(this, index + 10, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        // Swap data is addressed with the superclass's field count as the offset rather than the
        // fixed 10 used by readField.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        // The value is cast to Data, so any other value throws ClassCastException.
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
}

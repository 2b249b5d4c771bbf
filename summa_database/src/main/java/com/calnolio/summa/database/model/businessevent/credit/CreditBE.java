/*
 * Stores a planned credit business event, either a given or an obtained credit, in a transactional
 * object store and turns it into monthly ledger entries. Scalar settings and the optional sections
 * (commitment interest, fees, unscheduled repayments, subsequent borrowings) live in sixteen
 * persistent fields that are reached through readField and writeField, which shift local indices
 * past the superclass's indices below 10. An edit arrives as a data container in
 * updateBookingHandler, where updateFromContainer validates and stores it. CreditBECalculator then
 * computes per-month amounts from the inner CalculationData view, and balanced entry pairs are
 * posted for months inside the time level's usable range. A given credit can be linked both ways
 * to an obtained credit in the same time level; the given side pushes its currency and data to
 * that partner, and XML load resolves the link afterwards through a finalizer.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy.OldSaldoSwitchLegacyFactory;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.PlanningWizard;
import com.calnolio.summa.database.model.businessevent.SingleTransactionCurrencyCapable;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.TransactionTypeDependentBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.criticalassociation.CriticalAssociationBusinessEventOwner;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.modelutil.JournalXMLSupport;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CommitmentInterestDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEBookingDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationData;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculator;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.FeesDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestRateAndPaymentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.SubsequentBorrowingDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.UnscheduledRepaymentDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Planning-only business event for a credit. It listens to its inter-company partner so it can
 * drop the link when the partner is killed, and it exposes that partner as its
 * critical-association owner.
 */
public class CreditBE extends TaskableBusinessEvent implements PersistentPropertyChangeListener, TransactionTypeDependentBusinessEvent,
        SingleTransactionCurrencyCapable, CriticalAssociationBusinessEventOwner, PlanningWizard, DefaultObjectGraphMember {

    /**
     * Backing storage for the persistent fields. In this class they are touched only by the _ln_
     * switch methods, while all logic reads and writes them through readField and writeField
     * within the current transaction.
     */
    private byte creditType;
    private String creditPartnerName;
    private byte amortizationType;
    /**
     * Amounts are stored as plain longs; createDataContainer wraps them in FormattedNumber with
     * the transaction currency's decimal digits, and updateFromContainer stores the container's
     * longValue back.
     */
    private long creditAmount;
    private long remainderDebtAmount;
    private boolean remainderAmortizationEnabled;
    /**
     * Every constructor that creates a new state writes Date.NIL here first, so the field holds a
     * value before real data arrives.
     */
    @NotNull private Date startDay;
    /**
     * Written as 0 when the container carries no month count; XML without a monthCount attribute
     * derives it from endMonth in loadFromXMLElement.
     */
    private int monthCount;
    private byte interestCalculationMethod;
    /**
     * Counterpart credit in another financial area; setInterCompanyCreditBE keeps the link on both
     * sides and accepts only a partner in the same time level.
     */
    private CreditBE interCompanyCreditBE;
    private RunningRateData runningRateData;
    /**
     * A null value in this field or the three below means the section is disabled; the
     * calculator's enabled flags and the container's enabled flags are both derived from null
     * checks on these fields.
     */
    private CommitmentInterestData commitmentInterestData;
    private FeesData feesData;
    private UnscheduledRepaymentData unscheduledRepaymentData;
    private SubsequentBorrowingData subsequentBorrowingData;
    /**
     * Holds the currency, profit center, valuation level and the booked account and partner for
     * each booking key; most methods here dereference it without a null check.
     */
    private BookingData bookingData;


    /**
     * Local positions in declaration order. readField and writeField add 10 to them, and they must
     * stay in step with the case numbers in the _ln_ switch methods, so reordering one without the
     * others maps a value to the wrong field.
     */
    private static int creditTypeIndex = 0;
    private static int creditPartnerNameIndex = creditTypeIndex + 1;
    private static int amortizationTypeIndex = creditPartnerNameIndex + 1;
    private static int creditAmountIndex = amortizationTypeIndex + 1;
    private static int remainderDebtAmountIndex = creditAmountIndex + 1;
    private static int remainderAmortizationEnabledIndex = remainderDebtAmountIndex + 1;
    private static int startDayIndex = remainderAmortizationEnabledIndex + 1;
    private static int monthCountIndex = startDayIndex + 1;
    private static int interestCalculationMethodIndex = monthCountIndex + 1;
    private static int interCompanyCreditBEIndex = interestCalculationMethodIndex + 1;
    private static int runningRateDataIndex = interCompanyCreditBEIndex + 1;
    private static int commitmentInterestDataIndex = runningRateDataIndex + 1;
    private static int feesDataIndex = commitmentInterestDataIndex + 1;
    private static int unscheduledRepaymentDataIndex = feesDataIndex + 1;
    private static int subsequentBorrowingDataIndex = unscheduledRepaymentDataIndex + 1;
    private static int bookingDataIndex = subsequentBorrowingDataIndex + 1;
    /**
     * Evaluates to 16, the number of own persistent fields, which together with the 10 superclass
     * positions gives the 26 returned by _ln_getFieldCount.
     */
    private static int reservedIndex = bookingDataIndex + 1;

    /**
     * Creates a new, empty credit in the given time level and financial area. Booking data and the
     * running-rate data stay unset until the first updateFromContainer, and methods that read them
     * need that update first.
     */
    public CreditBE(@NotNull TimeLevel timeLevel, @NotNull FinancialArea faToProcess) {
        super(timeLevel, faToProcess);
        // Fills the non-null start day before any other code can read it.
        writeField(Date.NIL, startDayIndex, Transaction.current());
        // Records a change event for this newly created instance through ChangeEventService.
        ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
    }

    /**
     * Restores a credit from an XML profile element; the superclass reads its own part first and
     * loadFromXMLElement then writes every own field.
     */
    public CreditBE(LNElement element) {
        super(element);
        Transaction txn = Transaction.current();
        // Gives the non-null start day a value before loading; loadFromXMLElement overwrites it
        // from either the startDay or the startDate attribute.
        writeField(Date.NIL, startDayIndex, txn);
        loadFromXMLElement(element);
    }

    @Override
    public BusinessEventDataContainer generateDataContainer() {
        // Builds the container against this event's own time level and financial area, so the
        // profit-center check in createDataContainer keeps the stored profit center whenever it
        // belongs to that area.
        return createDataContainer(getTimeLevel(), getFinancialArea());
    }

    /**
     * Creates an empty credit in the target journal and copies only the description document,
     * keyed to the new instance's object ID. The credit settings themselves are not transferred
     * here.
     */
    @Override
    public BusinessEvent newInstance(Journal targetJournal) {
        CreditBE result = new CreditBE(targetJournal.getTimeLevel(), targetJournal.getFinancialArea());
        result.setPersistentMediaDocument(PersistentMediaDocument.createCopy(getPersistentMediaDocument(), result.getObjectID()));
        return result;
    }

    /**
     * Builds a container against the target journal's time level and financial area; a profit
     * center from another area is replaced by the target area's default profit center in
     * createDataContainer.
     */
    @Override
    public CreditBEDataContainer createCopyFor(Journal targetJournal) {
        return createDataContainer(targetJournal.getTimeLevel(), targetJournal.getFinancialArea());
    }

    @Override
    public CriticalAssociationBusinessEventOwner getCriticalAssociationOwner() {
        // Returns the linked partner or null; the owner role here is simply the inter-company
        // counterpart.
        return (CreditBE) readField(interCompanyCreditBEIndex, Transaction.current());
    }

    @Override
    public void setCriticalAssociationOwner(CriticalAssociationBusinessEventOwner owner) {
        // Goes straight to attachInterCompanyCreditBE, so only this side is written and no
        // back-link is set. It throws IllegalUserActionException if a partner is already set and
        // owner is non-null, and a non-CreditBE owner fails the cast.
        attachInterCompanyCreditBE((CreditBE) owner);
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        // Registers the linked partner with the helper; subjectKilled later compares its subject
        // against this same stored partner.
        Transaction txn = Transaction.current();
        helper.register((CreditBE) readField(interCompanyCreditBEIndex, txn));
    }

    @NotNull
    public Symbol getSymbol() {
        return Symbol.BUSINESSEVENT_CREDITBE;
    }

    @NotNull
    public UIText getBusinessEventType() {
        return UIText.DE("Kredit");
    }

    @NotNull
    public TransactionCurrency getTransactionCurrency() {
        Transaction txn = Transaction.current();
        // Takes the currency from the booking data, so it requires that data to be present, as it
        // is after updateFromContainer or XML load.
        return ((BookingData) readField(bookingDataIndex, txn)).getTransactionCurrency();
    }

    public PermittedTimeLevelType getPermittedTimeLevelType() {
        // Restricts this event to planning time levels, with the constant used under its stated
        // name.
        return PermittedTimeLevelType.ONLY_PANNING;
    }

    protected boolean isClosable() {
        // A credit is never closable.
        return false;
    }

    /**
     * Adds no reasons, so this class itself never blocks killing a credit.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> result) {
    }

    /**
     * Reacts only when the killed subject is the current partner; setInterCompanyCreditBE(null)
     * first clears the killed partner's back-link and then clears this side.
     */
    public void subjectKilled(PersistentListenerSubject subject) {
        Transaction txn = Transaction.current();
        if (Util.equals(subject, (CreditBE) readField(interCompanyCreditBEIndex, txn))) {
            setInterCompanyCreditBE(null);
        }
    }

    /**
     * Property changes of listened subjects need no reaction here; only kills are handled.
     */
    public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent e) {
    }

    public BusinessEventDataContainer decimalDigitsChanged(Set[] accountsWithDecimalDigitsModified,
                                                           int[] oldDecimalDigitsMap, int[] newDecimalDigitsMap) {
        // Always throws UnsupportedOperationException, whatever the arguments.
        throw new UnsupportedOperationException("decimal digits changed for balance or guv not supported!");
    }

    /**
     * Delegates to the booking data and fires a listener notification. The cast means newAccount
     * must be a BookableAccount, or a ClassCastException results.
     */
    public BusinessEventDataContainer replaceAccounts(Set<Account> oldAccounts, Account newAccount) {
        Transaction txn = Transaction.current();
        ((BookingData) readField(bookingDataIndex, txn)).replaceAccounts(oldAccounts, (BookableAccount) newAccount);
        // Notifies listeners of the changed accounts; the stored booking data is already modified
        // at this point.
        fireListenerModified();
        return BusinessEventDataContainer.DEFAULT;
    }

    /**
     * Replaces any of the old profit centers in the booking data with the new one, without firing
     * a listener notification.
     */
    public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> oldProfitCenters, ProfitCenter newProfitCenter) {
        Transaction txn = Transaction.current();
        ((BookingData) readField(bookingDataIndex, txn)).replaceProfitCenter(oldProfitCenters, newProfitCenter);
        return BusinessEventDataContainer.DEFAULT;
    }

    public BusinessEventDataContainer transactionCategoryChange(Set[] accountsInBE,
                                                                TransactionCategory[] oldTransactionCategories,
                                                                TransactionCategory newTransactionCategory) {
        // Nothing in the stored credit depends on transaction categories directly, so no data
        // changes are returned. The balance transaction types are read fresh from the account's
        // category on each booking run.
        return BusinessEventDataContainer.DEFAULT;
    }

    /**
     * Swaps the valuation level held in the booking data; later booking runs pick it up when they
     * request their BE handler.
     */
    public BusinessEventDataContainer replaceValuationLevelDelta(Set accountsInBE, ValuationLevelDelta newValuationLevelDelta) {
        Transaction txn = Transaction.current();
        ((BookingData) readField(bookingDataIndex, txn)).replaceValuationLevel(accountsInBE, newValuationLevelDelta);
        return BusinessEventDataContainer.DEFAULT;
    }

    protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange newTimeLevelMonthRange) {
        // Time-level range changes need no data change; updateBookingHandler books only the months
        // that intersect the usable range anyway.
        return BusinessEventDataContainer.DEFAULT;
    }

    public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper helper) {
        // Lets the booking data check each of its accounts against the helper's placement rules.
        Transaction txn = Transaction.current();
        ((BookingData) readField(bookingDataIndex, txn)).validateAccountPlacements(helper);
    }

    /**
     * @return the {@link ProfitCenter} of the booking data of this Credit BE
     */
    public ProfitCenter getProfitCenter() {
        // Reads the profit center from the booking data and assumes that data is present.
        Transaction txn = Transaction.current();
        return ((BookingData) readField(bookingDataIndex, txn)).getProfitCenter();
    }


    /**
     * Stores a new state if one is given, then recomputes and posts all entries. The order is
     * fixed: update the fields, register the booking data, run the calculator on the now-current
     * values, and post balanced entry pairs for each booked month.
     */
    protected void updateBookingHandler(BusinessEventDataContainer newState, EntryUpdateHandler entryUpdateHandler) {
        Transaction txn = Transaction.current();
        // Only a CreditBEDataContainer changes stored data; any other container leaves the fields
        // as they are and only re-registers and recalculates.
        if (newState instanceof CreditBEDataContainer) {
            updateFromContainer((CreditBEDataContainer) newState);
        }
        ((BookingData) readField(bookingDataIndex, txn)).registerBookingData(this, entryUpdateHandler);

        // CalculationData reads the persisted fields live, so it has to be created after
        // updateFromContainer has written the new state.
        CreditBECalculationData calculationData = new CalculationData();
        CreditBECalculationResult result = new CreditBECalculator().calculate(calculationData);
        // The calculator's start and end months bound the range of months that can receive
        // entries.
        MonthRange creditRange = PeriodFactory.createMonthRange(result.getStartMonth(), result.getEndMonth());

        // With no overlap, no entries are added and the method returns right after registration.
        if (!creditRange.intersects(getTimeLevel().getUsableMonthRange())) {
            return;
        }

        // Every entry of this run goes through one handler tied to this event and the booking
        // data's valuation level.
        EntryUpdateHandler.BEHandler beHandler =
                entryUpdateHandler.getBEHandler(this, ((BookingData) readField(bookingDataIndex, txn)).getValuationLevel());
        // Only overlapping months are booked. For example, a credit from January to December
        // against a usable range of July to June of the next year books July to December.
        Month[] months = creditRange.getInterSection(getTimeLevel().getUsableMonthRange()).toArray();
        ProfitCenter profitCenter = ((BookingData) readField(bookingDataIndex, txn)).getProfitCenter();
        TransactionCurrency currency = getTransactionCurrency();

        // Each booking key supplies an account and a legal-entity partner, read once before the
        // loop. A key that is missing from the booking data would fail here, which
        // validateContainer is meant to catch beforehand.
        BookableAccount creditBalanceAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.CREDIT_BALANCE).getBookableAccount();
        LegalEntityPartnerItem creditBalanceLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.CREDIT_BALANCE).getLegalEntityPartner();

        BookableAccount borrowingBankAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.BORROWING_BANK).getBookableAccount();
        LegalEntityPartnerItem borrowingBankLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.BORROWING_BANK).getLegalEntityPartner();

        BookableAccount repaymentBankAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.REPAYMENT_BANK).getBookableAccount();
        LegalEntityPartnerItem repaymentBankLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.REPAYMENT_BANK).getLegalEntityPartner();

        BookableAccount runningInterestBankAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_BANK).getBookableAccount();
        LegalEntityPartnerItem runningInterestBankLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_BANK).getLegalEntityPartner();

        BookableAccount runningInterestGuVAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_GUV).getBookableAccount();
        LegalEntityPartnerItem runningInterestGuVLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_GUV).getLegalEntityPartner();

        BookableAccount feeBankAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.FEE_BANK).getBookableAccount();
        LegalEntityPartnerItem feeBankLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.FEE_BANK).getLegalEntityPartner();

        BookableAccount feeGuVAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.FEE_GUV).getBookableAccount();
        LegalEntityPartnerItem feeGuVLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.FEE_GUV).getLegalEntityPartner();

        BookableAccount accrualBalanceAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.ACCRUAL_BALANCE).getBookableAccount();
        LegalEntityPartnerItem accrualBalanceLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.ACCRUAL_BALANCE).getLegalEntityPartner();

        BookableAccount commitmentInterestBankAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_BANK).getBookableAccount();
        LegalEntityPartnerItem commitmentInterestBankLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_BANK).getLegalEntityPartner();

        BookableAccount commitmentInterestGuVAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_GUV).getBookableAccount();
        LegalEntityPartnerItem commitmentInterestGuVLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_GUV).getLegalEntityPartner();

        BookableAccount unscheduledRepaymentBankAccount = ((BookingData) readField(bookingDataIndex, txn))
                .getDetail(CreditBEBookingDataContainer.Key.UNSCHEDULED_REPAYMENT_BANK).getBookableAccount();
        LegalEntityPartnerItem unscheduledRepaymentBankLEP =
                ((BookingData) readField(bookingDataIndex, txn)).getDetail(CreditBEBookingDataContainer.Key.UNSCHEDULED_REPAYMENT_BANK).getLegalEntityPartner();

        // credit type 1 books with inverted sign and keeps the transaction types of the credit balance category
        int multiplicator;
        TransactionType additionBalanceTT, subtractionBalanceTT;
        // The constant comparison needs the stored credit type. Only GIVEN_CREDIT takes the first
        // branch; every other stored value books as an obtained credit.
        if (((byte) readField(creditTypeIndex, txn)) == CreditBEDataContainer.GIVEN_CREDIT) {
            multiplicator = -1;
            additionBalanceTT = creditBalanceAccount.getTransactionCategory().getAdditionTransactionType();
            subtractionBalanceTT = creditBalanceAccount.getTransactionCategory().getSeparationTransactionType();
        } else {
            multiplicator = 1;
            additionBalanceTT = creditBalanceAccount.getTransactionCategory().getSeparationTransactionType();
            subtractionBalanceTT = creditBalanceAccount.getTransactionCategory().getAdditionTransactionType();
        }

        // Each month contributes up to eleven pairs of entries. A pair is posted only for a
        // non-zero amount, and its two amounts always sum to zero, so each month stays balanced.
        for (Month month : months) {
            // All entries of a month are dated on its last day, whatever day the underlying
            // movement falls on in the calculation.
            Date lastDayOfMonth = LisaTimeUtil.toDate(month.getLastDay());
            // Holds the calculator's amounts for this month; each getter below feeds one entry
            // pair.
            CreditBECalculationResult.MonthData mD = result.getMonthData(month);

            // borrowing
            if (mD.getBorrowing() != 0) {
                // Example for a borrowing of 1000: an obtained credit (multiplicator 1) books
                // -1000 on the credit balance and +1000 on the borrowing bank account. A given
                // credit (multiplicator -1) books +1000 and -1000 instead.
                beHandler.addEntry(creditBalanceAccount, profitCenter, lastDayOfMonth, additionBalanceTT, creditBalanceLEP, multiplicator * (-1 * mD.getBorrowing()), currency);
                beHandler.addEntry(borrowingBankAccount, profitCenter, lastDayOfMonth, null, borrowingBankLEP, multiplicator * mD.getBorrowing(), currency);
            }

            // repayment
            if (mD.getRepayment() != 0) {
                // Repayments reduce the balance, so the signs are the reverse of borrowing: for an
                // obtained credit repaying 200, the balance gets +200 and the repayment bank gets
                // -200.
                beHandler.addEntry(creditBalanceAccount, profitCenter, lastDayOfMonth, subtractionBalanceTT, creditBalanceLEP, multiplicator * mD.getRepayment(), currency);
                beHandler.addEntry(repaymentBankAccount, profitCenter, lastDayOfMonth, null, repaymentBankLEP, multiplicator * (-1 * mD.getRepayment()), currency);
            }

            // unscheduled repayment
            if (mD.getUnscheduledRepayment() != 0) {
                // Same direction as a scheduled repayment, but the counter entry goes to the
                // account under the UNSCHEDULED_REPAYMENT_BANK key.
                beHandler.addEntry(creditBalanceAccount, profitCenter, lastDayOfMonth, subtractionBalanceTT, creditBalanceLEP, multiplicator * mD.getUnscheduledRepayment(), currency);
                beHandler.addEntry(unscheduledRepaymentBankAccount, profitCenter, lastDayOfMonth, null, unscheduledRepaymentBankLEP, multiplicator * (-1 * mD.getUnscheduledRepayment()), currency);
            }

            // fees changing debt
            if (mD.getFeesChangingDebt() != 0) {
                // Fees added to the debt raise the balance like a borrowing, with the accrual
                // balance account as counter account instead of a bank account.
                beHandler.addEntry(creditBalanceAccount, profitCenter, lastDayOfMonth, additionBalanceTT, creditBalanceLEP, multiplicator * (-1 * mD.getFeesChangingDebt()), currency);
                beHandler.addEntry(accrualBalanceAccount, profitCenter, lastDayOfMonth, null, accrualBalanceLEP, multiplicator * mD.getFeesChangingDebt(), currency);
            }

            // interests changing debt
            if (mD.getInterestsChangingDebt() != 0) {
                // Interest added to the debt is booked exactly like fees added to the debt,
                // against the same accrual account.
                beHandler.addEntry(creditBalanceAccount, profitCenter, lastDayOfMonth, additionBalanceTT, creditBalanceLEP, multiplicator * (-1 * mD.getInterestsChangingDebt()), currency);
                beHandler.addEntry(accrualBalanceAccount, profitCenter, lastDayOfMonth, null, accrualBalanceLEP, multiplicator * mD.getInterestsChangingDebt(), currency);
            }

            // paid interests
            if (mD.getPaidInterests() != 0) {
                // Paid interest leaves the interest bank account and is offset on the accrual
                // account; the credit balance is not touched.
                beHandler.addEntry(runningInterestBankAccount, profitCenter, lastDayOfMonth, null, runningInterestBankLEP, multiplicator * (-1 * mD.getPaidInterests()), currency);
                beHandler.addEntry(accrualBalanceAccount, profitCenter, lastDayOfMonth, null, accrualBalanceLEP, multiplicator * mD.getPaidInterests(), currency);
            }

            // paid fees
            if (mD.getPaidFees() != 0) {
                // Paid fees follow the same pattern as paid interest, using the fee bank account.
                beHandler.addEntry(feeBankAccount, profitCenter, lastDayOfMonth, null, feeBankLEP, multiplicator * (-1 * mD.getPaidFees()), currency);
                beHandler.addEntry(accrualBalanceAccount, profitCenter, lastDayOfMonth, null, accrualBalanceLEP, multiplicator * mD.getPaidFees(), currency);
            }

            // paid commitment interests
            if (mD.getPaidCommitmentInterests() != 0) {
                // Paid commitment interest follows the same pattern, using the commitment interest
                // bank account.
                beHandler.addEntry(commitmentInterestBankAccount, profitCenter, lastDayOfMonth, null, commitmentInterestBankLEP, multiplicator * (-1 * mD.getPaidCommitmentInterests()), currency);
                beHandler.addEntry(accrualBalanceAccount, profitCenter, lastDayOfMonth, null, accrualBalanceLEP, multiplicator * mD.getPaidCommitmentInterests(), currency);
            }

            // accrued commitment interests
            if (mD.getExpenses_commitmentInterests() != 0) {
                // Accrued commitment interest expense goes to the GuV account and is offset on the
                // accrual account, with signs opposite to the paid amounts, so paid and accrued
                // amounts can cancel on the accrual account.
                beHandler.addEntry(commitmentInterestGuVAccount, profitCenter, lastDayOfMonth, null, commitmentInterestGuVLEP, multiplicator * mD.getExpenses_commitmentInterests(), currency);
                beHandler.addEntry(accrualBalanceAccount, profitCenter, lastDayOfMonth, null, accrualBalanceLEP, multiplicator * (-1 * mD.getExpenses_commitmentInterests()), currency);
            }

            // accrued fees
            if (mD.getExpenses_fees() != 0) {
                // Fee expense is booked like commitment interest expense, using the fee GuV
                // account.
                beHandler.addEntry(feeGuVAccount, profitCenter, lastDayOfMonth, null, feeGuVLEP, multiplicator * mD.getExpenses_fees(), currency);
                beHandler.addEntry(accrualBalanceAccount, profitCenter, lastDayOfMonth, null, accrualBalanceLEP, multiplicator * (-1 * mD.getExpenses_fees()), currency);
            }

            // accrued interests
            if (mD.getExpenses_interests() != 0) {
                // Interest expense is booked like the other expenses, using the running-interest
                // GuV account.
                beHandler.addEntry(runningInterestGuVAccount, profitCenter, lastDayOfMonth, null, runningInterestGuVLEP, multiplicator * mD.getExpenses_interests(), currency);
                beHandler.addEntry(accrualBalanceAccount, profitCenter, lastDayOfMonth, null, accrualBalanceLEP, multiplicator * (-1 * mD.getExpenses_interests()), currency);
            }
        }
    }

    /**
     * Returns a single report column holding the name, symbol and navigation link. If the
     * navigation point cannot be built, the link is null instead of the exception propagating.
     */
    public ColumnValue[] getColumns() {
        String path;
        try {
            path = createNavigationPoint().getInternalURL().toString();
        } catch (NavigationException e) {
            path = null;
        }
        return new ColumnValue[]{

                /* name */
                new ColumnValue((byte) 1, UIText.DE("Name"), getNameAsString(), getSymbol(), path)
        };
    }

    public void checkLicense(License target) {
        // Restoring a backup with credit events requires a license with planning wizards enabled;
        // otherwise an IllegalUserActionException stops the restore.
        if (!target.isPlanningWizardsEnabled()) {
            throw new IllegalUserActionException(
                    UIText.DE("Ihre Lizenz lässt das Einspielen dieser Datensicherung nicht zu (Planungsassistenten)!"));
        }
    }

    /**
     * @return the stored credit type of this CreditBE
     */
    public byte getCreditType() {
        Transaction txn = Transaction.current();
        return (byte) readField(creditTypeIndex, txn);
    }

    public String[] getDPSectionJavaClassNamesForTaskView() {
        // Names the client section class for the task view as a string, so this module needs no
        // compile-time dependency on it.
        return new String[]{
                "com.calnolio.summa.client.sections.journal.credit.CreditBEDPSection",
        };
    }

    public boolean supportPlanningWithCounterBooking() {
        // A credit never supports planning with counter booking.
        return false;
    }

    /**
     * @return <code>true</code> if user grants the view permission on the profit center and the valuation level of the
     * 		   booking details and on the G/L position model and <code>super.hasUserReadPermission(PermissionStore) == true</code>
     * 		   (for users profit center permissions, see {@link BusinessEventPermissionUtil#grantsProfitCenter(BusinessEvent, ProfitCenter, PermissionStore, boolean)})
     */
    public boolean hasUserReadPermission(PermissionStore permissionStore) {
        // The checks run in order: profit center, valuation level, the general ledger's position
        // model, then the superclass. The first check that fails returns false without running the
        // rest.
        Transaction txn = Transaction.current();
        if (!BusinessEventPermissionUtil.grantsProfitCenter(this, ((BookingData) readField(bookingDataIndex, txn)).getProfitCenter(), permissionStore, false)) {
            return false;
        }
        if (!BusinessEventPermissionUtil.grantsValuationLevel(((BookingData) readField(bookingDataIndex, txn)).getValuationLevel(), permissionStore, false)) {
            return false;
        }
        if (!BusinessEventPermissionUtil.grantsPositionModel(getFinancialArea().getGeneralLedger(), permissionStore)) {
            return false;
        }
        return super.hasUserReadPermission(permissionStore);
    }

    /**
     * Builds the editable container for this credit as it would appear in the given time level and
     * financial area. Disabled optional sections get default containers, so the editor always has
     * values to show when a section is switched on.
     */
    private CreditBEDataContainer createDataContainer(TimeLevel timeLevel, FinancialArea financialArea) {
        Transaction txn = Transaction.current();
        CreditBEDataContainer result = new CreditBEDataContainer();
        // The superclass fills its common fields first; everything below adds the credit-specific
        // part.
        super.fillDataContainer(result, timeLevel, financialArea);

        // The transaction currency fixes the decimal digits of every amount in the container, so
        // booking data must exist at this point.
        int decimalDigits = getTransactionCurrency().getDecimalDigits();

        result.setCreditType(((Byte)readField(creditTypeIndex, txn)));
        result.setAmortizationType(((Byte)readField(amortizationTypeIndex, txn)));
        // The long amount is shown with the currency's digits; with 2 decimal digits, for example,
        // a stored 150000 is the formatted value of that amount at two places.
        result.setCreditAmount(new FormattedNumber(((Long)readField(creditAmountIndex, txn)), decimalDigits, true));
        result.setRemainderDebtAmount(new FormattedNumber(((Long)readField(remainderDebtAmountIndex, txn)), decimalDigits, true));
        result.setRemainderAmortizationEnabled(((Boolean)readField(remainderAmortizationEnabledIndex, txn)));
        result.setStartDay(((Date)readField(startDayIndex, txn)));
        result.setMonthCount((((Integer)readField(monthCountIndex, txn)).intValue()));
        result.setInterestCalculationMethod(((Byte)readField(interestCalculationMethodIndex, txn)));
        // The enabled flags come only from whether the section's data is present.
        result.setCommitmentInterestEnabled((CommitmentInterestData) readField(commitmentInterestDataIndex, txn) == null ? false : true);
        result.setFeesEnabled((FeesData) readField(feesDataIndex, txn) == null ? false : true);
        result.setUnscheduledRepaymentEnabled((UnscheduledRepaymentData) readField(unscheduledRepaymentDataIndex, txn) == null ? false : true);
        result.setSubsequentBorrowingEnabled((SubsequentBorrowingData) readField(subsequentBorrowingDataIndex, txn) == null ? false : true);
        // The partner is exposed as views of itself and its financial area; when the partner's
        // area is a ConsolidationArea, its profit center is added as the consolidation unit.
        if ((CreditBE) readField(interCompanyCreditBEIndex, txn) != null) {
            result.setInterCompanyCreditBE(((CreditBE) readField(interCompanyCreditBEIndex, txn)).createIdentifiableView());
            result.setInterCompanyCreditBEFinancialArea(((CreditBE) readField(interCompanyCreditBEIndex, txn)).getFinancialArea().createIdentifiableView());

            if (((CreditBE) readField(interCompanyCreditBEIndex, txn)).getFinancialArea() instanceof ConsolidationArea) {
                result.setInterCompanyCreditBEConsolidationUnit(((CreditBE) readField(interCompanyCreditBEIndex, txn)).getProfitCenter().createIdentifiableView());
            }
        }


        result.setCreditPartnerName(((String)readField(creditPartnerNameIndex, txn)));
        // Requires running-rate data to be present, so a credit that was never updated or loaded
        // would fail here.
        result.setRunningRateContainer(((RunningRateData) readField(runningRateDataIndex, txn)).toContainer(decimalDigits));


        // The booking container is attached first and then corrected in place below, so the fix
        // also affects the container set on the result.
        CreditBEBookingDataContainer bookingData = ((BookingData) readField(bookingDataIndex, txn)).createContainer2();
        result.setBookingContainer(bookingData);

        // Check whether profit center exists and fits to FA, otherwise set it to default profit center
        ProfitCenterTreeDataNode ref = (ProfitCenterTreeDataNode) bookingData.getProfitCenter();
        ProfitCenter bdPC = null;
        if (ref != null) {
            // Resolves the stored profit-center view back to the live object; a failed lookup
            // throws a runtime exception.
            bdPC = (ProfitCenter) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ref.getObjectID());
        }
        // Falls back to the default profit center when none is set or when it belongs to another
        // financial area, as happens when the container is built for another journal. Because of
        // the short-circuit, bdPC is dereferenced only when ref is non-null.
        if (ref == null || !bdPC.getFinancialArea().equals(financialArea)) {
            ProfitCenter pc = financialArea.getDefaultProfitCenter();
            bookingData.setProfitCenter(pc.createIdentifiableView());
        }


        // CALCULATION DATA
        if ((CommitmentInterestData) readField(commitmentInterestDataIndex, txn) != null) {
            // Default containers for disabled sections start from the container's start day and
            // use the currency's decimal digits.
            result.setCommitmentInterestContainer(((CommitmentInterestData) readField(commitmentInterestDataIndex, txn)).toContainer(decimalDigits));
        } else {
            result.setCommitmentInterestContainer(CommitmentInterestDataContainer.getDefaultContainer(decimalDigits, result.getStartDay()));
        }

        if ((FeesData) readField(feesDataIndex, txn) != null) {
            result.setFeesContainer(((FeesData) readField(feesDataIndex, txn)).toContainer(decimalDigits));
        } else {
            result.setFeesContainer(FeesDataContainer.getDefaultContainer(result.getStartDay(), decimalDigits));
        }

        if ((UnscheduledRepaymentData) readField(unscheduledRepaymentDataIndex, txn) != null) {
            result.setUnscheduledRepaymentContainer(((UnscheduledRepaymentData) readField(unscheduledRepaymentDataIndex, txn)).toContainer(decimalDigits));
        } else {
            result.setUnscheduledRepaymentContainer(UnscheduledRepaymentDataContainer.getDefaultContainer(result.getStartDay(), decimalDigits));
        }

        if ((SubsequentBorrowingData) readField(subsequentBorrowingDataIndex, txn) != null) {
            result.setSubsequentBorrowingContainer(((SubsequentBorrowingData) readField(subsequentBorrowingDataIndex, txn)).toContainer(decimalDigits));
        } else {
            result.setSubsequentBorrowingContainer(SubsequentBorrowingDataContainer.getDefaultContainer(result.getStartDay(), decimalDigits));
        }

        return result;
    }

    /**
     * Writes a validated container into the persistent fields. It relinks the inter-company
     * partner, rebuilds the running-rate and optional sections, pushes a changed currency to an
     * obtained partner and finally sends the given credit's data to that partner.
     */
    private void updateFromContainer(CreditBEDataContainer data) {
        // Validation runs before any write, so an incomplete container throws without changing
        // stored data.
        validateContainer(data);
        Transaction txn = Transaction.current();

        writeField(Byte.valueOf(data.getCreditType()), creditTypeIndex, txn);
        writeField(Byte.valueOf(data.getAmortizationType()), amortizationTypeIndex, txn);
        writeField(Long.valueOf(data.getCreditAmount().longValue()), creditAmountIndex, txn);
        writeField(Long.valueOf(data.getRemainderDebtAmount().longValue()), remainderDebtAmountIndex, txn);
        writeField(Boolean.valueOf(data.isRemainderAmortizationEnabled()), remainderAmortizationEnabledIndex, txn);
        writeField(data.getStartDay(), startDayIndex, txn);
        // A missing month count is stored as 0, because the field holds a primitive int.
        writeField(Integer.valueOf((data.getMonthCount() == null) ? 0 : data.getMonthCount()), monthCountIndex, txn);
        writeField(Byte.valueOf(data.getInterestCalculationMethod()), interestCalculationMethodIndex, txn);
        writeField(data.getCreditPartnerName(), creditPartnerNameIndex, txn);

        //inter-company credit BE
        CreditBE interCompanyCreditBE = null;

        // The partner is resolved from its object ID only when the container names one. A null
        // partner clears the link through setInterCompanyCreditBE.
        if (data.getInterCompanyCreditBE() != null) {
            // CreditBE can be null --> only resolve OID if necessary
            interCompanyCreditBE = (CreditBE) IdentifiableManager.current()
                    .getIdentifiableThrowRuntimeException(data.getInterCompanyCreditBE().getObjectID());
        }

        // setInterCompanyCreditBE returns without any change when the partner is already linked or
        // sits in another time level.
        setInterCompanyCreditBE(interCompanyCreditBE);

        //RunningRateData
        writeField(new RunningRateData(data.getRunningRateContainer()), runningRateDataIndex, txn);

        // A credit created with the new-instance constructor has no booking data yet, so an empty
        // one is created before updateBy fills it.
        if ((BookingData) readField(bookingDataIndex, txn) == null) {
            writeField(new BookingData(), bookingDataIndex, txn);
        }

        // Reads the currency before and after the update, because a currency change has to be
        // carried over to the linked partner.
        TransactionCurrency currencyBD = ((BookingData) readField(bookingDataIndex, txn)).getTransactionCurrency();
        ((BookingData) readField(bookingDataIndex, txn)).updateBy(data.getBookingContainer());
        TransactionCurrency currencyBDAfter = ((BookingData) readField(bookingDataIndex, txn)).getTransactionCurrency();

        boolean changeCreditBECurrency = false;
        // The currency is pushed only from a given credit to its partner; an obtained credit never
        // changes its partner's currency.
        if (!Util.equals(currencyBD, currencyBDAfter)
                && ((CreditBE) readField(interCompanyCreditBEIndex, txn)) != null
                && ((byte) readField(creditTypeIndex, txn)) == CreditBEDataContainer.GIVEN_CREDIT) {
            changeCreditBECurrency = true;
        }

        // Sets the partner's currency directly, ahead of the full synchronization below, so the
        // partner has the new currency at every later step.
        if (changeCreditBECurrency) {
            ((CreditBE) readField(interCompanyCreditBEIndex, txn)).changeCurrency(currencyBDAfter);
        }


        // Listeners hear about the change before the optional sections are rewritten below.
        fireListenerModified();

        // Each optional section is rebuilt from its container when enabled and set to null when
        // disabled, so disabling a section discards its data.
        if (data.isCommitmentInterestEnabled()) {
            writeField(new CommitmentInterestData(data.getCommitmentInterestContainer()), commitmentInterestDataIndex, txn);
        } else {
            writeField(null, commitmentInterestDataIndex, txn);
        }

        if (data.isFeesEnabled()) {
            writeField(new FeesData(data.getFeesContainer()), feesDataIndex, txn);
        } else {
            writeField(null, feesDataIndex, txn);
        }

        if (data.isUnscheduledRepaymentEnabled()) {
            writeField(new UnscheduledRepaymentData(data.getUnscheduledRepaymentContainer()), unscheduledRepaymentDataIndex, txn);
        } else {
            writeField(null, unscheduledRepaymentDataIndex, txn);
        }

        if (data.isSubsequentBorrowingEnabled()) {
            writeField(new SubsequentBorrowingData(data.getSubsequentBorrowingContainer()), subsequentBorrowingDataIndex, txn);
        } else {
            writeField(null, subsequentBorrowingDataIndex, txn);
        }

        // Synchronize interCompanyCreditBE
        if (((byte) readField(creditTypeIndex, txn)) == CreditBEDataContainer.GIVEN_CREDIT
                && ((CreditBE) readField(interCompanyCreditBEIndex, txn)) != null) {
            // Starts from the partner's own booking container so that its accounts are kept.
            // generateUpdateContainerForDependentCreditBE merges this credit's booking data into
            // it and fills in the rest from this credit.
            CreditBEBookingDataContainer bookingDataContainer = ((BookingData) ((CreditBE) readField(interCompanyCreditBEIndex, txn))
                    .readField(bookingDataIndex, txn)).createContainer2();
            // The partner keeps its own name, and the container sets its type to OBTAINED_CREDIT
            // before the partner's update runs.
            CreditBEDataContainer creditBEToUpdate = generateUpdateContainerForDependentCreditBE(((CreditBE) readField(interCompanyCreditBEIndex, txn)).getNameData()
                    .getGlobalName(), bookingDataContainer);
            ((CreditBE) readField(interCompanyCreditBEIndex, txn)).update(creditBEToUpdate);
        }
    }

    /**
     * Builds the container that makes a partner mirror this given credit: this credit's full
     * state, the partner's booking container fixed against this credit's booking data, the given
     * name, type OBTAINED_CREDIT, and a link back to this credit and its financial area.
     */
    public CreditBEDataContainer generateUpdateContainerForDependentCreditBE(Name cancellationCreditBEName,
                                                                             CreditBEBookingDataContainer bookingDataContainer) {
        Transaction txn = Transaction.current();
        // Only a given credit can act as master; calling this on any other type throws
        // UnsupportedOperationException.
        if (((byte) readField(creditTypeIndex, txn)) != CreditBEDataContainer.GIVEN_CREDIT) {
            throw new UnsupportedOperationException("No Master BE: " + this);
        }

        CreditBEDataContainer result = (CreditBEDataContainer) generateDataContainer();
        // Changes the passed container in place using this credit's booking container, then
        // attaches it to the result.
        bookingDataContainer.analyzeAndFixWithContainer(((BookingData) readField(bookingDataIndex, txn)).createContainer2());
        result.setBookingContainer(bookingDataContainer);
        result.setName(cancellationCreditBEName);
        // Overrides the copied GIVEN_CREDIT type so the partner is stored as the obtained side.
        result.setCreditType(CreditBEDataContainer.OBTAINED_CREDIT);
        result.setInterCompanyCreditBE(createIdentifiableView());
        result.setInterCompanyCreditBEFinancialArea(getFinancialArea().createIdentifiableView());
        return result;
    }

    /**
     * Reads every own field from an XML profile, accepting older attribute forms. The partner link
     * is deferred to a finalizer because the partner may not have been restored yet.
     */
    private void loadFromXMLElement(LNElement profileElement) {
        Transaction txn = Transaction.current();

        writeField(Byte.valueOf(XMLUtil.getByte(profileElement, "creditType")), creditTypeIndex, txn);
        writeField(XMLUtil.getString(profileElement, "creditPartnerName"), creditPartnerNameIndex, txn);
        writeField(Byte.valueOf(XMLUtil.getByte(profileElement, "amortizationType")), amortizationTypeIndex, txn);
        writeField(Long.valueOf(XMLUtil.getLong(profileElement, "creditAmount")), creditAmountIndex, txn);
        // An integer startDay attribute is decoded through the legacy day encoding; otherwise the
        // encoded startDate attribute, which fillXMLElement writes, is used.
        if (XMLUtil.containsAttribute(profileElement, "startDay")) {
            writeField(LisaTimeLegacyUtil
                    .decodeDayToDate(XMLUtil.getInteger(profileElement, "startDay")), startDayIndex, txn);
        } else {
            writeField((Date) Encodings
                    .decodeFromXML(XMLUtil.getString(profileElement, "startDate")), startDayIndex, txn);
        }

        // Without a monthCount attribute, the count is derived from the endMonth attribute and the
        // already written start day, so the start day must be loaded first.
        if (profileElement.getValue("monthCount") != null) {
            writeField(Integer.valueOf(XMLUtil.getInteger(profileElement, "monthCount")), monthCountIndex, txn);
        } else {
            int endMonth = XMLUtil.getInteger(profileElement, "endMonth");

            MonthRange fullRange = PeriodFactory.createMonthRange(LisaTimeUtil
                    .dateToLisaDay(((Date) readField(startDayIndex, txn))).toMonth(), MonthFactory.createMonth(endMonth));
            // The stored count is the range length minus one. For example, a start in January and
            // an endMonth of December of the same year give a 12-month range, so 11 is stored.
            writeField(Integer.valueOf(fullRange.getMonthCount() - 1), monthCountIndex, txn);
        }

        // An absent remainder debt amount is stored as 0.
        if (profileElement.getValue("remainderDebtAmount") != null) {
            writeField(Long.valueOf(XMLUtil.getLong(profileElement, "remainderDebtAmount")), remainderDebtAmountIndex, txn);
        } else {
            writeField(Long.valueOf(0L), remainderDebtAmountIndex, txn);
        }

        // The flag is written only when the attribute is present; otherwise the field is left
        // without a value from this load.
        if (profileElement.getValue("remainderAmortizationEnabled") != null) {
            writeField(XMLUtil.getBoolean(profileElement, "remainderAmortizationEnabled",false), remainderAmortizationEnabledIndex, txn);
        }


        // The interest calculation method must be present as an attribute.
        writeField(Byte.valueOf(XMLUtil.getByte(profileElement, "interestCalculationMethod")), interestCalculationMethodIndex, txn);

        // The partner is set only if the profile names one; otherwise the link stays empty.
        if (XMLUtil.containsAttribute(profileElement, "interCompanyCreditBE")) {
            // The setter runs once the whole journal has been restored. It links both sides
            // through setInterCompanyCreditBE and notifies listeners on this credit.
            XMLImportIdentifiableSetter<CreditBE, CreditBE> setter = new XMLImportIdentifiableSetter<>(this, profileElement, "interCompanyCreditBE") {
                @Override
                protected void set(CreditBE target, CreditBE source) {
                    target.setInterCompanyCreditBE(source);
                    target.fireListenerModified();
                }
            };
            // A custom OID resolution for legacy saldo switch data: a master-account OID is mapped
            // to its first paired account's import object, and every other OID yields null from
            // this function.
            setter.setResolveOIDFunction((oid) -> {
                // saldo switch master account OIDs are mapped to the legacy import object
                long longOID = (long) oid;
                if (OldSaldoSwitchLegacyFactory.isSaldoSwitchMasterAccountOID(longOID)) {
                    Long mappedOID = (Long) OldSaldoSwitchLegacyFactory.getSaldoSwitchAccountsForMaster(longOID).getElement1();
                    return XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(mappedOID);
                } else {
                    return null;
                }
            });
            // Queued on the current journal finalizer, so it runs only after loading has gone
            // further and never in this method.
            JournalXMLSupport.currentFinalizer().addFinalizer(setter);
        }

        // Running-rate and booking data are always read from child elements and are not optional
        // like the sections below.
        writeField(new RunningRateData(profileElement.getChild("RunningRateData")), runningRateDataIndex, txn);
        // Booking data is resolved against the owning journal's financial area, so the journal
        // must already be known during loading.
        writeField(new BookingData(profileElement.getChild("BookingData"), getJournal().getFinancialArea()), bookingDataIndex, txn);

        // A missing child element leaves its section unwritten, so it counts as disabled. This
        // mirrors fillXMLElement, which writes a section only when it is present.
        LNElement commitmentInterestDataElement = profileElement.getChild("CommitmentInterestData");
        if (commitmentInterestDataElement != null) {
            writeField(new CommitmentInterestData(commitmentInterestDataElement), commitmentInterestDataIndex, txn);
        }

        LNElement feesDataElement = profileElement.getChild("FeesData");
        if (feesDataElement != null) {
            writeField(new FeesData(feesDataElement), feesDataIndex, txn);
        }

        LNElement unscheduledRepaymentDataElement = profileElement.getChild("UnscheduledRepaymentData");
        if (unscheduledRepaymentDataElement != null) {
            writeField(new UnscheduledRepaymentData(unscheduledRepaymentDataElement), unscheduledRepaymentDataIndex, txn);
        }

        LNElement subsequentBorrowingDataElement = profileElement.getChild("SubsequentBorrowingData");
        if (subsequentBorrowingDataElement != null) {
            writeField(new SubsequentBorrowingData(subsequentBorrowingDataElement), subsequentBorrowingDataIndex, txn);
        }


        // The description document is restored with this credit's object ID, as newInstance does
        // for copies.
        setPersistentMediaDocument(PersistentMediaDocument.fromXMLElement(profileElement, "DescriptionDocument",
                null, getObjectID()));
    }

    /**
     * Collects missing booking properties for the enabled sections and the credit type. If any are
     * missing, it throws IllegalUserActionException with a readable media document, and nothing
     * has been written at that point.
     */
    private void validateContainer(CreditBEDataContainer data) {
        List missingProperties = new ArrayList<>();
        data.getBookingContainer().validateProperties(missingProperties,
                data.isCommitmentInterestEnabled(),
                data.isFeesEnabled(),
                data.isUnscheduledRepaymentEnabled(),
                data.getCreditType());

        if (!missingProperties.isEmpty()) {
            MediaDocument logMessage = convertMissingPropertiesList(missingProperties);
            throw new IllegalUserActionException(logMessage.getTextBlock(), null, logMessage);
        }
    }

    /**
     * Writes the counterpart of loadFromXMLElement. The newer attribute forms are always written,
     * so a save-and-load cycle takes the direct branches there.
     */
    protected void fillXMLElement(LNElement profileElement) {
        Transaction txn = Transaction.current();
        profileElement.setAttribute("creditType", XMLUtil.toString(((byte)readField(creditTypeIndex, txn))));
        profileElement.setAttribute("creditPartnerName", XMLUtil.toString(((String)readField(creditPartnerNameIndex, txn))));
        profileElement.setAttribute("amortizationType", XMLUtil.toString(((byte)readField(amortizationTypeIndex, txn))));
        profileElement.setAttribute("creditAmount", XMLUtil.toString(((long)readField(creditAmountIndex, txn))));
        profileElement.setAttribute("remainderDebtAmount", XMLUtil.toString(((long)readField(remainderDebtAmountIndex, txn))));
        profileElement.setAttribute("remainderAmortizationEnabled", XMLUtil.toString(((boolean)readField(remainderAmortizationEnabledIndex, txn))));
        // The start day is written only as encoded startDate, never as the legacy integer startDay
        // attribute.
        profileElement.setAttribute("startDate", Encodings.encodeToXML(((Date)readField(startDayIndex, txn))));
        profileElement.setAttribute("monthCount", XMLUtil.toString(((int)readField(monthCountIndex, txn))));
        profileElement.setAttribute("interestCalculationMethod", XMLUtil.toString(((byte)readField(interestCalculationMethodIndex, txn))));
        // The partner is stored by object ID only; on load the finalizer resolves it back to a
        // live object.
        if (((CreditBE) readField(interCompanyCreditBEIndex, txn)) != null) {
            profileElement.setAttribute("interCompanyCreditBE", XMLUtil.toString(((CreditBE) readField(interCompanyCreditBEIndex, txn)).getObjectID()));
        }
        profileElement.addChild(((RunningRateData) readField(runningRateDataIndex, txn)).toXml("RunningRateData"));
        profileElement.addChild(((BookingData) readField(bookingDataIndex, txn)).toXMLElement("BookingData"));
        // Optional sections are written only when present, which keeps disabled sections absent
        // after reload.
        if ((CommitmentInterestData) readField(commitmentInterestDataIndex, txn) != null) {
            profileElement.addChild(((CommitmentInterestData) readField(commitmentInterestDataIndex, txn)).toLNElement("CommitmentInterestData"));
        }
        if ((FeesData) readField(feesDataIndex, txn) != null) {
            profileElement.addChild(((FeesData) readField(feesDataIndex, txn)).getLNXMLElement("FeesData"));
        }
        if ((UnscheduledRepaymentData) readField(unscheduledRepaymentDataIndex, txn) != null) {
            profileElement.addChild(((UnscheduledRepaymentData) readField(unscheduledRepaymentDataIndex, txn)).toLNElement("UnscheduledRepaymentData"));
        }
        if ((SubsequentBorrowingData) readField(subsequentBorrowingDataIndex, txn) != null) {
            profileElement.addChild(((SubsequentBorrowingData) readField(subsequentBorrowingDataIndex, txn)).toLNElement("SubsequentBorrowingData"));
        }
        PersistentMediaDocument.fillXMLElement(profileElement, getPersistentMediaDocument(), "DescriptionDocument");
    }

    /**
     * Called only on the obtained partner of a given credit, from updateFromContainer; it changes
     * just the booking currency.
     */
    private void changeCurrency(TransactionCurrency newBookingCurrency) {
        Transaction txn = Transaction.current();
        ((BookingData) readField(bookingDataIndex, txn)).setTransactionCurrency(newBookingCurrency);
        fireListenerModified();
        // Besides notifying listeners, a model edit event is scheduled so the partner's change is
        // handled like a user edit.
        scheduleModelEditEvent();
    }

    /**
     * Store-driven constructors write no fields; all state comes from the snapshot or log through
     * the superclass and the _ln_ setters.
     */
    public CreditBE(InstanceConstructorElement ice) {
        super(ice);
    }

    public CreditBE(LogConstructorElement lce) {
        super(lce);
    }

    /**
     * Links the given partner on both sides after unlinking any previous partner. A null argument
     * only unlinks.
     */
    private void setInterCompanyCreditBE(CreditBE be) {
        Transaction txn = Transaction.current();
        // Returns early in two cases: a partner in a different time level (compared by object ID)
        // is ignored, and relinking the current partner or clearing an empty link changes nothing.
        if ((be != null && getJournal().getTimeLevel().getObjectID() != be.getJournal().getTimeLevel().getObjectID()) || Util.equals((CreditBE) readField(interCompanyCreditBEIndex, txn), be)) {
            // already current inter company credit BE or not in same time slice
            return;
        }

        // un-associate previous linked be (if still existing)
        if ((CreditBE) readField(interCompanyCreditBEIndex, txn) != null) {
            ((CreditBE) readField(interCompanyCreditBEIndex, txn)).attachInterCompanyCreditBE(null);
        }

        // associate new be
        attachInterCompanyCreditBE(be);
        // The back-link on the new partner throws IllegalUserActionException if that partner is
        // already linked to a different credit.
        if ((CreditBE) readField(interCompanyCreditBEIndex, txn) != null) {
            ((CreditBE) readField(interCompanyCreditBEIndex, txn)).attachInterCompanyCreditBE(this);
        }
    }

    /**
     * Writes the link field on this side only. Setting a non-null partner while one is already
     * stored throws IllegalUserActionException naming both credits, while clearing with null is
     * always allowed.
     */
    private void attachInterCompanyCreditBE(@Nullable CreditBE be) {
        Transaction txn = Transaction.current();
        if ((CreditBE) readField(interCompanyCreditBEIndex, txn) != null && be != null) {
            throw new IllegalUserActionException(
                    UIText.textDE("Die Abhängigkeit zwischen '%1' und '%2' kann nicht aufgehoben werden!")
                            .param("%1", getNameData())
                            .param("%2", ((CreditBE) readField(interCompanyCreditBEIndex, txn)).getNameData()).build());
        }
        // Listeners are notified on every successful write, including clearing.
        writeField(be, interCompanyCreditBEIndex, txn);
        fireListenerModified();
    }

    // supplies the calculator with the persisted values of this CreditBE
    private class CalculationData implements CreditBECalculationData {
        /**
         * Each getter reads the current transaction at call time, so the calculator sees the
         * values written by updateFromContainer just before the calculation.
         */
        public byte getAmortizationType() {
            Transaction txn = Transaction.current();
            return (byte) readField(amortizationTypeIndex, txn);
        }

        public long getCreditAmount() {
            Transaction txn = Transaction.current();
            return (long) readField(creditAmountIndex, txn);
        }

        public long getRemainderDebtAmount() {
            Transaction txn = Transaction.current();
            return (long) readField(remainderDebtAmountIndex, txn);
        }

        public boolean isRemainderAmortizationEnabled() {
            Transaction txn = Transaction.current();
            return (boolean) readField(remainderAmortizationEnabledIndex, txn);
        }

        public @NotNull Date getStartDay() {
            Transaction txn = Transaction.current();
            return (Date) readField(startDayIndex, txn);
        }

        /**
         * The stored int is boxed; the interface type is Integer, though the value here is never
         * null.
         */
        public Integer getMonthCount() {
            Transaction txn = Transaction.current();
            return (int) readField(monthCountIndex, txn);
        }

        public byte getInterestCalculationMethod() {
            Transaction txn = Transaction.current();
            return (byte) readField(interestCalculationMethodIndex, txn);
        }

        public boolean isCommitmentInterestEnabled() {
            Transaction txn = Transaction.current();
            return (CommitmentInterestData) readField(commitmentInterestDataIndex, txn) != null;
        }

        public boolean isFeesEnabled() {
            Transaction txn = Transaction.current();
            return (FeesData) readField(feesDataIndex, txn) != null;
        }

        public boolean isUnscheduledRepaymentEnabled() {
            Transaction txn = Transaction.current();
            return (UnscheduledRepaymentData) readField(unscheduledRepaymentDataIndex, txn) != null;
        }

        public boolean isSubsequentBorrowingEnabled() {
            Transaction txn = Transaction.current();
            return (SubsequentBorrowingData) readField(subsequentBorrowingDataIndex, txn) != null;
        }

        /**
         * Requires running-rate data, as do all running-rate getters below.
         */
        public boolean isInterestsDistributeExpenses() {
            Transaction txn = Transaction.current();
            return ((RunningRateData) readField(runningRateDataIndex, txn)).isShowInterestCostsInEveryMonth();
        }

        public byte getValueCalculationBase() {
            Transaction txn = Transaction.current();
            return ((RunningRateData) readField(runningRateDataIndex, txn)).getValueCalculationBase();
        }

        public boolean addInterestsToRemainingDebt() {
            Transaction txn = Transaction.current();
            return ((RunningRateData) readField(runningRateDataIndex, txn)).isAddInterestToRemainingDebt();
        }

        /**
         * Rate containers are formatted with the current transaction currency's decimal digits, so
         * the currency and booking data must exist.
         */
        public RateElementContainer getRateElementContainer(Month month) {
            Transaction txn = Transaction.current();
            return ((RunningRateData) readField(runningRateDataIndex, txn)).getRateContainer(month, getTransactionCurrency().getDecimalDigits());
        }

        /**
         * Finds the start month from the container's end month and the credit's start day.
         */
        public Month getStartMonthOfRateElementContainer(RateElementContainer container) {
            Transaction txn = Transaction.current();
            return ((RunningRateData) readField(runningRateDataIndex, txn)).findStartMonth(container.getEndMonth(), (Date)readField(startDayIndex, txn));
        }

        public double getInterestRate(Month month) {
            Transaction txn = Transaction.current();
            return ((RunningRateData) readField(runningRateDataIndex, txn)).getInterestRate(month);
        }

        /**
         * The commitment-interest getters dereference that section without a null check, so the
         * calculator may call them only when isCommitmentInterestEnabled returns true. The same
         * holds for the unscheduled repayment, subsequent borrowing and fee getters below.
         */
        public DateInterval getCommitmentInterestRange() {
            Transaction txn = Transaction.current();
            return DateInterval.valueOf(((CommitmentInterestData) readField(commitmentInterestDataIndex, txn)).getStartDay(),
                    ((CommitmentInterestData) readField(commitmentInterestDataIndex, txn)).getEndDay());
        }

        public InterestRateAndPaymentElementContainer getCommitmentInterestElementContainer(Month month) {
            Transaction txn = Transaction.current();
            return ((CommitmentInterestData) readField(commitmentInterestDataIndex, txn)).findContainerForMonth(month);
        }

        public long getCommitmentInterestBaseValue() {
            Transaction txn = Transaction.current();
            return ((CommitmentInterestData) readField(commitmentInterestDataIndex, txn)).getValueCalculationBaseAmount();
        }

        public boolean isCommitmentInterestsDistributeExpenses() {
            Transaction txn = Transaction.current();
            return ((CommitmentInterestData) readField(commitmentInterestDataIndex, txn)).isShowInterestCostsInEveryMonth();
        }

        /**
         * Daily values of unscheduled repayments for one month; requires the section to be
         * enabled.
         */
        public DailyValues getUnscheduledRepayments(Month month) {
            Transaction txn = Transaction.current();
            return ((UnscheduledRepaymentData) readField(unscheduledRepaymentDataIndex, txn)).dailyValuesForMonth(month);
        }

        public DailyValues getSubsequentBorrowings(Month month) {
            Transaction txn = Transaction.current();
            return ((SubsequentBorrowingData) readField(subsequentBorrowingDataIndex, txn)).dailyValuesForMonth(month);
        }

        public DailyValues getFees(Month month) {
            Transaction txn = Transaction.current();
            return ((FeesData) readField(feesDataIndex, txn)).getDailyValues(month);
        }

        /**
         * The repayment day comes from the running-rate amortization validation through a static
         * helper of the shared container.
         */
        public Date getDayOfRepayment(Month month) {
            Transaction txn = Transaction.current();
            return RunningRateDataContainer.getDayOfRepayment(month, ((RunningRateData) readField(runningRateDataIndex, txn)).getAmortizationValidation());
        }

        /**
         * Unlike getFees, this getter and the next one guard against a disabled fees section and
         * return false in that case.
         */
        public boolean addFeesToRemainingDebt() {
            Transaction txn = Transaction.current();
            return (FeesData) readField(feesDataIndex, txn) != null && ((FeesData) readField(feesDataIndex, txn)).isAddFeesToRemainingDebt();
        }

        public boolean isFeesDistributeExpenses() {
            Transaction txn = Transaction.current();
            return (FeesData) readField(feesDataIndex, txn) != null && ((FeesData) readField(feesDataIndex, txn)).isShowInterestCostsInEveryMonth();
        }
    }

    /**
     * Store access by absolute field index. Indices below 10 belong to the superclass; 10 to 25
     * map in declaration order onto this class's fields, and anything else throws
     * IllegalStateException.
     */
    public Object _ln_getFieldValue(int fieldIndex) {
        if (fieldIndex < 10) {
            return super._ln_getFieldValue(fieldIndex);
        }

        // Example: absolute index 25 gives 15, which is bookingData and matches bookingDataIndex
        // plus the 10 that readField adds.
        switch (fieldIndex - 10) {
            case 0:
                return creditType;
            case 1:
                return creditPartnerName;
            case 2:
                return amortizationType;
            case 3:
                return creditAmount;
            case 4:
                return remainderDebtAmount;
            case 5:
                return remainderAmortizationEnabled;
            case 6:
                return startDay;
            case 7:
                return monthCount;
            case 8:
                return interestCalculationMethod;
            case 9:
                return interCompanyCreditBE;
            case 10:
                return runningRateData;
            case 11:
                return commitmentInterestData;
            case 12:
                return feesData;
            case 13:
                return unscheduledRepaymentData;
            case 14:
                return subsequentBorrowingData;
            case 15:
                return bookingData;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    /**
     * The setter counterpart to _ln_getFieldValue. The casts unbox primitives, so a null value for
     * a byte, long, boolean or int field throws NullPointerException.
     */
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        if (fieldIndex < 10) {
            super._ln_setFieldValue(fieldIndex, value);
            return;
        }

        switch (fieldIndex - 10) {
            case 0:
                creditType = (byte) value;
                break;
            case 1:
                creditPartnerName = (String) value;
                break;
            case 2:
                amortizationType = (byte) value;
                break;
            case 3:
                creditAmount = (long) value;
                break;
            case 4:
                remainderDebtAmount = (long) value;
                break;
            case 5:
                remainderAmortizationEnabled = (boolean) value;
                break;
            case 6:
                startDay = (Date) value;
                break;
            case 7:
                monthCount = (int) value;
                break;
            case 8:
                interestCalculationMethod = (byte) value;
                break;
            case 9:
                interCompanyCreditBE = (CreditBE) value;
                break;
            case 10:
                runningRateData = (RunningRateData) value;
                break;
            case 11:
                commitmentInterestData = (CommitmentInterestData) value;
                break;
            case 12:
                feesData = (FeesData) value;
                break;
            case 13:
                unscheduledRepaymentData = (UnscheduledRepaymentData) value;
                break;
            case 14:
                subsequentBorrowingData = (SubsequentBorrowingData) value;
                break;
            case 15:
                bookingData = (BookingData) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    /**
     * 10 superclass fields plus 16 own fields; it must change together with the switches and the
     * index statics.
     */
    public int _ln_getFieldCount() {
        return 26;
    }

    /**
     * Names follow the same index mapping and match the Java field names.
     */
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 10) {
            return super._ln_getFieldName(fieldIndex);
        }

        switch (fieldIndex - 10) {
            case 0:
                return "creditType";
            case 1:
                return "creditPartnerName";
            case 2:
                return "amortizationType";
            case 3:
                return "creditAmount";
            case 4:
                return "remainderDebtAmount";
            case 5:
                return "remainderAmortizationEnabled";
            case 6:
                return "startDay";
            case 7:
                return "monthCount";
            case 8:
                return "interestCalculationMethod";
            case 9:
                return "interCompanyCreditBE";
            case 10:
                return "runningRateData";
            case 11:
                return "commitmentInterestData";
            case 12:
                return "feesData";
            case 13:
                return "unscheduledRepaymentData";
            case 14:
                return "subsequentBorrowingData";
            case 15:
                return "bookingData";
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    /**
     * None of the own fields is swapped, so every one of them is read through the change manager
     * rather than the swap store.
     */
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 10) {
            return super._ln_isSwappedField(fieldIndex);
        }
        switch (fieldIndex - 10) {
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
            case 14:
                return false;
            case 15:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    /**
     * Translates a local index to the absolute store index by adding 10; for example,
     * creditTypeIndex 0 reads absolute field 10.
     */
    private Object readField(int fieldIndex, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 10, txn);
    }

    /**
     * Writes go through the transaction's change manager, so they belong to that transaction and
     * not to the raw field.
     */
    private void writeField(Object value, int fieldIndex, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 10, value, txn);
    }

    /**
     * Offsets by the superclass's field count reported at runtime rather than the fixed 10 used by
     * readField.
     */
    private Object readSwapField(int fieldIndex, Transaction txn) {
        return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    /**
     * Passes the value to the transaction's swap data store, casting it to Data.
     */
    private void writeSwapField(Object value, int fieldIndex, Transaction txn) {
        txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }
}

/*
 * Persists one interest block of a period form: a monthly interest-rate row, a monthly payment row
 * for the diff account, and a stored plan start value, each kept in a transactional field slot
 * that is reached through the change manager. Instances are built from the shared
 * InterestPeriodFormBlockData container or from XML, and createInstance plus fillBlockData turn
 * them back into that container. createBookings walks the viewed months, books each non-zero
 * payment, and books interest on a running balance that starts at the plan start value. checkState
 * and revalidate compare the stored plan start value with the diff account's current view value.
 * The maintenance methods pass account, profit-center and veto work on to both rows' parameter
 * data.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.Day;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.InterestPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;

import java.util.Objects;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

public class InterestPersistentPeriodFormBlockData extends AbstractPersistentPeriodFormBlockData implements DefaultObjectGraphMember {

    // value of the "versionID" attribute for the current XML format
    private static String version = "1.0";
    /**
     * Backing storage for slot 0. It is read and written only through the _ln_ field methods; the
     * rest of the class goes through getTransactionalField.
     */
    private DefaultDoubleRowData interestRowData;
    private DefaultLongRowData<LegalEntityPartnerItem> diffRowData;
    /**
     * Starting balance for the interest calculation in createBookings, and the value that
     * checkState and revalidate compare against the diff account's view value.
     */
    private long planStartValue;

    // field slots, counted after the superclass fields
    private static int interestIndex = 0;
    private static int diffIndex = 1;
    private static int planStartIndex = 2;
    /**
     * Used only to derive the field count.
     */
    private static int spareIndex = 3;

    /**
     * Copies both rows into new row objects built from the container's rows. The plan start slot
     * is written only when the container carries a non-null value.
     */
    public InterestPersistentPeriodFormBlockData(InterestPeriodFormBlockData blockData) {
        super(blockData);
        Transaction transaction = Transaction.current();
        setTransactionalField(new DefaultLongRowData<LegalEntityPartnerItem>(blockData.getDiffRowData()), diffIndex, transaction);
        setTransactionalField(new DefaultDoubleRowData(blockData.getInterestData()), interestIndex, transaction);
        if (blockData.getPlanStartValue() != null) {
            setTransactionalField(blockData.getPlanStartValue(), planStartIndex, transaction);
        }
    }

    /**
     * A versionID equal to the current version selects readXML. Any other value, including a
     * missing attribute, takes the legacy path.
     */
    public InterestPersistentPeriodFormBlockData(LNElement containerElement) {
        super(containerElement);
        if (Util.equals(XMLUtil.getString(containerElement, "versionID"), version)) {
            readXML(containerElement);
        } else {
            readLegacyXML(containerElement);
        }
    }

    @Override
    public void createBookings(FormBookingHandler bookingHandler, FormValueContext valueContext, PersistentPeriodFormParameter accessParam) {
        Transaction t = Transaction.current();
        // Both accounts are read before any booking so that each missing one can be reported.
        BookableAccount diffAccount = ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getBookableValueHolder();
        BookableAccount interestAccount = ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getBookableValueHolder();

        // Both null checks run before isValid is consulted, so a form missing both accounts
        // reports both messages in one pass.
        if (interestAccount == null) {
            bookingHandler.addMissingProperty((UIUnicodeData) UIText.DE("Kein Zinskonto angegeben!"));
        }

        if (diffAccount == null) {
            bookingHandler.addMissingProperty((UIUnicodeData) UIText.DE("Kein Kreditkonto angegeben!"));
        }

        // Returning here means no parameter data is registered and no booking is made unless both
        // accounts are present.
        if (!bookingHandler.isValid()) {
            // missing properties have been registered, nothing to book
            return;
        }

        ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getParameterData().register(bookingHandler);
        ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().register(bookingHandler);

        // Each row resolves its own profit center through accessParam, so payments and interest
        // may land on different profit centers.
        ProfitCenter diffPC = (ProfitCenter) getProfitCenter(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getProfitCenter(), accessParam);
        ProfitCenter interestPC = (ProfitCenter) getProfitCenter(((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getProfitCenter(), accessParam);

        // An account with inverted values gets every amount booked on it multiplied by -1.
        boolean diffInverted = AccountValueAccessBridge.hasInvertedValues(diffAccount);
        boolean interestInverted = AccountValueAccessBridge.hasInvertedValues(interestAccount);

        Month[] viewedMonths = valueContext.getTimeLevelMonthRange().toArray();
        long monthInterest;
        // This local copy is the running balance; the stored field itself is not changed by
        // booking.
        long planStartValue = (Long) getTransactionalField(planStartIndex, t);
        for (int i = 0; i < viewedMonths.length; i++) {
            Month currentMonth = viewedMonths[i];
            // The payment for each month comes from the diff row, keyed by the month's persistent
            // form; all bookings are dated on the first day of the month.
            long monthlyPayment = ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getValue(currentMonth.toPersistent());
            if (monthlyPayment != 0) {
                bookingHandler.addAutoBooking(diffAccount, diffPC, null, ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getLegalEntityPartner(),
                        LisaTimeUtil.toDate(currentMonth.getFirstDay()), (diffInverted ? -1 : 1) * monthlyPayment);
                // The payment is added before interest is computed, so a month's interest already
                // includes that month's payment.
                planStartValue += monthlyPayment;
            }
            // Interest is the running balance times the month's rate divided by 12, rounded and
            // negated. For example, a balance of 120000 and a rate value of 0.05 give -round(6000
            // / 12) = -500.
            monthInterest = -Math.round(1.D * planStartValue * ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getValue(currentMonth.toPersistent()) / 12);
            // Months with zero interest produce no booking, for instance when both the balance and
            // the rate value are 0.
            if (monthInterest != 0) {
                bookingHandler.addAutoBooking(interestAccount, interestPC, null,
                        ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getLegalEntityPartner(), LisaTimeUtil.toDate(currentMonth.getFirstDay()),
                        (interestInverted ? -1 : 1) * monthInterest);
            }
        }
    }

    /**
     * An account is added only when it is non-null and isAutoBooking accepts it. The interest
     * account is checked first, then the diff account.
     */
    @Override
    public void fillMasterAccounts(Set masterAccounts) {
        Transaction t = Transaction.current();
        if (((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getBookableValueHolder() != null
                && isAutoBooking(((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getBookableValueHolder())) {
            masterAccounts.add(((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getBookableValueHolder());
        }
        // The early return only skips adding the diff account, because nothing else follows it.
        if (((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getBookableValueHolder() == null
                || !isAutoBooking(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getBookableValueHolder()))
            return;

        masterAccounts.add(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getBookableValueHolder());
    }

    @Override
    public void fillSourceJournals(Journal enclosingJournal, Set<Journal> sourceJournals) {
        // This block draws only on its own enclosing journal.
        sourceJournals.add(enclosingJournal);
    }

    @Override
    public BusinessEventState checkState(FormValueContext viewContext, PersistentPeriodFormParameter accessParam) {
        Transaction t = Transaction.current();
        // The profit center is resolved with the server value context, which is why viewContext is
        // cast to FormServerValueContext.
        Identifiable profitCenter = getProfitCenter(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getProfitCenter(), accessParam,
                (FormServerValueContext) viewContext);
        // The view value is taken from the diff row's value holder, profit center and legal entity
        // partner at the base valuation level, over the same month range that createBookings uses.
        long viewedPlanStartValue = ((FormServerValueContext) viewContext).getAccountValue(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getValueHolder(), profitCenter,
                ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getLegalEntityPartner(), accessParam.getBaseValuationLevel(), false)
                .getViewValue(viewContext.getTimeLevelMonthRange(), (byte) 21);

        // all is well
        if ((Long) getTransactionalField(planStartIndex, t) == viewedPlanStartValue) {
            // Comparing the unboxed Long with a long compares the numbers, not object identity, so
            // equal amounts always yield the valid state.
            return BusinessEventState.createValidState();
        }

        // anything else is invalid
        return BusinessEventState.createExpiredState();
    }

    @Override
    @Nullable
    public String getDescription(BookingEntry accountEntry) {
        Transaction t = Transaction.current();
        // The booking's date is turned into a month. requireNonNull throws if the conversion
        // yields null.
        Day bookingDay = LisaTimeUtil.dateToLisaDay(accountEntry.getDay());
        Month bookingMonth = Objects.requireNonNull(bookingDay).toMonth();
        // The description always comes from the diff row, using that month's payment as adjusted
        // by invertForAccount for the booked entry.
        return ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getDescription(accountEntry, bookingMonth,
                ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).invertForAccount(accountEntry, ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getValue(bookingMonth.toPersistent())));
    }

    /**
     * Uses the same view-value computation as checkState. Returns true only when the stored plan
     * start value was replaced.
     */
    @Override
    public boolean revalidate(FormValueContext viewContext, PersistentPeriodFormParameter accessParam) {
        Transaction t = Transaction.current();
        Identifiable profitCenter = getProfitCenter(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getProfitCenter(), accessParam,
                (FormServerValueContext) viewContext);
        long viewedPlanStartValue = ((FormServerValueContext) viewContext).getAccountValue(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getValueHolder(), profitCenter,
                ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getLegalEntityPartner(), accessParam.getBaseValuationLevel(), false)
                .getViewValue(viewContext.getTimeLevelMonthRange(), (byte) 21);

        // all is well
        if ((Long) getTransactionalField(planStartIndex, t) == viewedPlanStartValue) {
            return false;
        } else {
            // Stores the current view value, so a later checkState with the same context reports
            // the block as valid.
            setTransactionalField(viewedPlanStartValue, planStartIndex, t);
            return true;
        }
    }

    @Override
    public boolean replaceAccounts(Set oldAccounts, Account replacement) {
        Transaction t = Transaction.current();
        boolean dataChanged = ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getParameterData().replaceAccounts(oldAccounts, replacement);
        // The interest call sits before the || so that it always runs, even when the diff row
        // already reported a change; the result is true if either row changed.
        dataChanged = ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().replaceAccounts(oldAccounts, replacement) || dataChanged;
        return dataChanged;
    }

    @Override
    public boolean replaceProfitCenters(Set<ProfitCenter> oldProfitCenters, ProfitCenter replacement) {
        Transaction t = Transaction.current();
        boolean dataChanged = ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getParameterData().replaceProfitCenters(oldProfitCenters, replacement);
        // Same ordering as replaceAccounts: both rows are always processed.
        dataChanged = ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().replaceProfitCenters(oldProfitCenters, replacement) || dataChanged;
        return dataChanged;
    }

    @Override
    public boolean invertViewValuesChanged(Set<Account> invertedAccounts) {
        Transaction t = Transaction.current();
        boolean somethingChanged = false;
        // Only the diff row's stored values are negated when its account is inverted.
        if (invertedAccounts.contains(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getBookableValueHolder())) {
            ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).invertAllValues();
            somethingChanged = true;
        }
        // The interest row holds rates, which are not inverted; a change is still reported so the
        // caller knows the block is affected.
        if (invertedAccounts.contains(((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getBookableValueHolder())) {
            somethingChanged = true;
        }
        return somethingChanged;
    }

    @Override
    public void fillKillingVetoerSubjects(KillingVetoableSet subjects) {
        // Both rows' parameter data add their referenced objects to the veto set.
        Transaction t = Transaction.current();
        ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getParameterData().fillKillingVetoerSubjects(subjects);
        ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().fillKillingVetoerSubjects(subjects);
    }

    @Override
    public void registerOnlyDeltaOrBalanceAccounts(ListenerRegistrationHelper helper) {
        Transaction t = Transaction.current();
        // Only value holders that are Accounts are registered. Any other kind of ValueHolder is
        // skipped.
        if (((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getParameterData().getValueHolder() instanceof Account) {
            helper.register(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getParameterData().getValueHolder());
        }
        if (((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().getValueHolder() instanceof Account) {
            helper.register(((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().getValueHolder());
        }
    }

    @Override
    public void checkDeltaOrBalanceAccountMoving(AccountUtil.UserMoveAccountHelper helper) {
        Transaction t = Transaction.current();
        if (((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getParameterData().getValueHolder() instanceof Account) {
            // The diff account is checked as a general ledger account and the interest account as
            // a sub ledger account.
            helper.checkGeneralLedgerAccount((Account) ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getParameterData().getValueHolder());
        }
        if (((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().getValueHolder() instanceof Account) {
            helper.checkSubLedgerAccount((Account) ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().getValueHolder());
        }
    }

    @Override
    protected AbstractPeriodFormBlockData createInstance() {
        // Returns an empty container that fillBlockData then populates.
        return new InterestPeriodFormBlockData();
    }

    @Override
    protected void fillBlockData(PeriodFormData data, AbstractPeriodFormBlockData dataBlock) {
        Transaction t = Transaction.current();
        InterestPeriodFormBlockData blockData = (InterestPeriodFormBlockData) dataBlock;
        ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).fill(data, blockData.getInterestData());
        ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).fill(data, blockData.getDiffRowData());
        // Unboxing the stored value throws if the plan start slot holds null.
        blockData.setPlanStartValue((Long) getTransactionalField(planStartIndex, t));
    }

    @Override
    protected void fillXMLElement(LNElement element) {
        Transaction t = Transaction.current();
        // Writing the current version makes the XML constructor choose readXML when the element is
        // read back.
        element.setAttribute("versionID", XMLUtil.toString(version));
        element.setAttribute("planStartValue", XMLUtil.toString(((Long) getTransactionalField(planStartIndex, t)).longValue()));
        element.addChild(((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getXMLElement("InterestData"));
        element.addChild(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getXMLElement("DiffRowData"));
    }

    /**
     * Reads the same attribute and children as readXML, then applies the adjustments needed by
     * older elements.
     */
    private void readLegacyXML(LNElement containerElement) {
        Transaction t = Transaction.current();
        // The plan start value must be set before the inversion step below, which negates it.
        setTransactionalField(XMLUtil.getLong(containerElement, "planStartValue"), planStartIndex, t);
        setTransactionalField(new DefaultDoubleRowData(containerElement.getChild("InterestData")), interestIndex, t);
        setTransactionalField(new DefaultLongRowData<LegalEntityPartnerItem>(containerElement.getChild("DiffRowData")), diffIndex, t);
        // older formats kept the interest account and profit center as separate attributes
        if (XMLUtil.containsAttribute(containerElement, "interestAccountOID")) {
            ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().legacySetValueHolder((ValueHolder) XMLRestoreContext.getIdentifiableThrowRuntimeException(containerElement, "interestAccountOID"));
        }
        // These attributes go onto the interest row's parameter data only, never the diff row's.
        if (XMLUtil.containsAttribute(containerElement, "profitCenterOID")) {
            ((DefaultDoubleRowData) getTransactionalField(interestIndex, t)).getParameterData().legacySetProfitCenter((ProfitCenter) XMLRestoreContext.getIdentifiableThrowRuntimeException(containerElement, "profitCenterOID"));
        }
        // When the diff account has inverted values, both the plan start value and every diff row
        // value are negated, which readXML never does; a stored 5000 becomes -5000.
        if (AccountValueAccessBridge.hasInvertedValues(((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).getValueHolder())) {
            setTransactionalField(-(Long) getTransactionalField(planStartIndex, t), planStartIndex, t);
            ((DefaultLongRowData<LegalEntityPartnerItem>) getTransactionalField(diffIndex, t)).invertAllValues();
        }
    }

    /**
     * Sets the three slots straight from the element with no conversion.
     */
    private void readXML(LNElement containerElement) {
        Transaction t = Transaction.current();
        setTransactionalField(XMLUtil.getLong(containerElement, "planStartValue"), planStartIndex, t);
        setTransactionalField(new DefaultDoubleRowData(containerElement.getChild("InterestData")), interestIndex, t);
        setTransactionalField(new DefaultLongRowData<LegalEntityPartnerItem>(containerElement.getChild("DiffRowData")), diffIndex, t);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Index 0 belongs to the superclass, and indexes 1 to 3 map to the three fields here.
        if (index < 1) {
            return super._ln_getFieldValue(index);
        }
        // Subtracting 1 undoes the offset added in getTransactionalField, so case numbers equal
        // the slot constants.
        switch (index - 1) {
        case 0:
            return interestRowData;
        case 1:
            return diffRowData;
        case 2:
            // The long is boxed to a Long when returned as an Object.
            return planStartValue;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 1) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 1) {
        case 0:
            interestRowData = (DefaultDoubleRowData) value;
            return;
        case 1:
            diffRowData = (DefaultLongRowData<LegalEntityPartnerItem>) value;
            return;
        case 2:
            // Unboxing throws if value is null.
            planStartValue = (Long) value;
            return;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // spareIndex + 1 gives 4, which covers the superclass's index 0 plus the three local
        // indexes.
        return spareIndex + 1;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 1) {
            return super._ln_getFieldName(index);
        }
        switch (index - 1) {
        case 0:
            return "interestData";
        case 1:
            return "diffRowData";
        case 2:
            // This name differs from the "planStartValue" attribute that is used in XML.
            return "planStartViewValue";
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 1) {
            return super._ln_isSwappedField(index);
        }
        // None of the three local fields is reported as swapped.
        switch (index - 1) {
        case 0:
            return false;
        case 1:
            return false;
        case 2:
            return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * The slot constant is shifted by 1 to reach the field index used by the _ln_ methods;
     * planStartIndex 2 becomes field 3, which is planStartValue.
     */
    private Object getTransactionalField(int index, Transaction t) {
        return _ln_getChangeManager(t).getFieldValue(this, index + 1, t);
    }

    /**
     * Writes go through the change manager of the given transaction rather than to the backing
     * field directly.
     */
    private void setTransactionalField(Object value, int index, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, index + 1, value, t);
    }

    private Object readSwapField(int index, Transaction t) {
        // Swap data is addressed at the slot plus the superclass's field count, not plus 1 as in
        // getTransactionalField.
        return t.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction t) {
        t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Passes the log restore element to the superclass and sets no fields here.
     */
    public InterestPersistentPeriodFormBlockData(LogConstructorElement _ln_element) {
        super(_ln_element);
    }

    /**
     * Passes the snapshot restore element to the superclass and sets no fields here.
     */
    public InterestPersistentPeriodFormBlockData(InstanceConstructorElement _ln_element) {
        super(_ln_element);
    }
}

/*
 * Stores one time-dependent part of a payment booking rule as a transactional persistent object: a
 * base period mode, a payment mode, an ordered list of partial payment items and up to three
 * bookable accounts (cash, liability, deposit). The values come either from a UI data container or
 * from an XML element. They are read and written through the change manager of the current
 * Transaction, at indexes shifted past the superclass's two fields. Booking calculation picks a
 * helper by payment mode and hands it these values, while validation reports missing accounts and
 * partial payment shares that do not add up to 100. The _ln_ methods give the persistence layer
 * raw field access by absolute index.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentMode;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Field values live behind the change manager; the plain instance fields below are only the
 * storage that the _ln_ accessors read and set.
 */
public final class PaymentTimeDependentPartData extends SalesTaxHolderPartData implements DefaultObjectGraphMember
{
    private BookableAccount liabilityAccount;
    private PaymentMode paymentMode;
    /**
     * Unlike the other fields, this one is assigned and read directly, not through readField or
     * writeField; validation, XML output, equals and hashCode all use it that way.
     */
    private PersistentList<PartialPaymentItem> partialPaymentItems;
    private BasePeriodMode basePeriodMode;
    private BookableAccount cashAccount;
    private BookableAccount depositAccount;

    public PaymentTimeDependentPartData(PaymentBookingRulesDataContainer.PaymentBookingTimeDependentPartContainer dataContainer)
    {
        super(dataContainer);
        // Every read and write in this class goes through the transaction returned by
        // Transaction.current() at that moment.
        Transaction transaction = Transaction.current();
        // Both enum fields get these defaults first; the two setters below then overwrite them
        // with the container's values.
        writeField(BasePeriodMode.CURRENTMONTH, basePeriodIndex, transaction);
        writeField(PaymentMode.INSTANT_PAYMENT, paymentModeIndex, transaction);

        // The list must exist before replacePartialPaymentItems, which clears it and then fills
        // it.
        this.partialPaymentItems = new PersistentArrayList();

        this.setBasePeriodMode(dataContainer.getBasePeriodMode());
        this.setPaymentMode(dataContainer.getPaymentMode());
        this.replacePartialPaymentItems(dataContainer.getPartitialPaymentList());
        // The container holds account views; each is turned back into its identifiable or into
        // null, so any of the three accounts may be stored as null.
        writeField((BookableAccount) SarahServerUtil.getIdentifiableOrNull(dataContainer.getCashAccount()), cashAccountIndex, transaction);
        writeField((BookableAccount) SarahServerUtil.getIdentifiableOrNull(dataContainer.getLiabilityAccount()), liabilityAccountIndex, transaction);
        writeField((BookableAccount) SarahServerUtil.getIdentifiableOrNull(dataContainer.getDepositAccount()), depositAccountIndex, transaction);
    }

    /**
     * Builds the part from a saved XML element; the financial area is passed on to the superclass
     * only.
     */
    public PaymentTimeDependentPartData(LNElement el, FinancialArea fa)
    {
        super(el, fa);
        Transaction transaction = Transaction.current();
        writeField(BasePeriodMode.CURRENTMONTH, basePeriodIndex, transaction);
        writeField(PaymentMode.INSTANT_PAYMENT, paymentModeIndex, transaction);

        // Created empty here because readFromXMLElement appends to it rather than replacing it.
        this.partialPaymentItems = new PersistentArrayList();

        this.readFromXMLElement(el);
    }

    @Override
    protected AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer createDataContainer()
    {
        // Builds a fresh container from the current transactional values, turning the sales tax
        // and each account into a view (or null) and each partial payment item into a container
        // keyed by the current base period mode.
        return new PaymentBookingRulesDataContainer.PaymentBookingTimeDependentPartContainer(this.getMonthRange(),
                                                            this.getBasePeriodMode(),
                                                            (SalesTaxTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(this.getSalesTax()),
                                                            this.getPaymentMode(),
                                                            this.createPartialPaymentItemContainers(),
                                                            (AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(this.getCashAccount()),
                                                            (AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(this.getLiabilityAccount()),
                                                            (AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(this.getDepositAccount()));
    }

    @Override
    protected void calculateBookings(CounterBookingData.BookingHandler bookingHandler, List<CounterBookingData.BookingHandler.BookingUnit> bookingUnits)
    {
        // For a base period mode that counts as financial year, the offset is the area's first
        // month of the financial year, e.g. 4 if the year starts in April; for every other mode it
        // is 1.
        int offset = this.getBasePeriodMode().isFinancialYear() ? (bookingHandler.getCaller()).getFinancialArea().getFirstMonthOfFinancialYear() : 1;
        createBookingHelper(offset).calculateBookings(bookingHandler, bookingUnits);
    }

    @Override
    protected void validateProperties(@NotNull List<Data> validationResults, String periodText)
    {
        // True only for instant payment; in that mode the current-month liability check and the
        // partial payment check are both skipped.
        boolean ruleMatchesSecondBookingMoment = (this.getPaymentMode() == PaymentMode.INSTANT_PAYMENT);
        
        if (this.getCashAccount() == null)
            validationResults.add(UIText.textGlobal(periodText + "%1").param("%1", UIText.DE("Bankkonto")).build());
        // The liability account is required unless the base period is the current month and the
        // payment is instant. This check and the next exclude each other, so at most one liability
        // message is added.
        if ((this.getBasePeriodMode() == BasePeriodMode.CURRENTMONTH) && !ruleMatchesSecondBookingMoment && (this.getLiabilityAccount() == null))
            validationResults.add(UIText.textGlobal(periodText + "%1").param("%1", UIText.DE("Forderungs- bzw. Verbindlichkeitskonto")).build());
        if ((this.getBasePeriodMode() != BasePeriodMode.CURRENTMONTH) && (this.getLiabilityAccount() == null))
            validationResults.add(UIText.textGlobal(periodText + "%1").param("%1", UIText.DE("Forderungs- bzw. Verbindlichkeitskonto")).build());
        // A deposit account is needed only for deposit activity.
        if ((this.getPaymentMode() == PaymentMode.DEPOSIT_ACTIVITY) && (this.getDepositAccount() == null))
            validationResults.add(UIText.textGlobal(periodText + "%1").param("%1", UIText.DE("Erhaltene bzw. geleistete Anzahlungen")).build());
        if (!ruleMatchesSecondBookingMoment)
            this.validatePartialPayments(validationResults, periodText);
    }

    /**
     * Maps the payment mode to its booking helper, passing the month offset computed in
     * calculateBookings. Delayed payment and deposit activity also receive the liability account,
     * base period mode, read-only partial items and month range; deposit activity also gets the
     * deposit account.
     */
    private PaymentBookingHelper createBookingHelper(int calendarMonthOffset)
    {
        switch(this.getPaymentMode())
        {
            case DELAYED_PAYMENT:
                return new DelayedPaymentBookingHelper(this.getSalesTax(), this.getCashAccount(), this.getLiabilityAccount(), calendarMonthOffset, this.getBasePeriodMode(), this.getPartialPaymentItems(), this.getMonthRange());

            case INSTANT_PAYMENT:
                // Instant payment needs only sales tax, cash account and offset.
                return new InstantPaymentBookingHelper(this.getSalesTax(), this.getCashAccount(), calendarMonthOffset);

            case DEPOSIT_ACTIVITY:
                return new DepositActivityPaymentBookingHelper(this.getSalesTax(), this.getCashAccount(), this.getLiabilityAccount(), this.getDepositAccount(), calendarMonthOffset, this.getBasePeriodMode(), this.getPartialPaymentItems(), this.getMonthRange());
        }

        // Reached only for a payment mode that is none of the three cases above.
        throw new IllegalArgumentException("Unknown paymentMode: " + this.getPaymentMode());
    }

    /**
     * Checks each non-zero partial payment item, requires the shares to add up to exactly 100, and
     * drops zero-share items from the persistent list. Example: shares 60, 0, 40 give a total of
     * 100 and no sum message, and the middle item is removed.
     */
    private void validatePartialPayments(@NotNull List<Data> validationResults, String periodText)
    {
        long totalPercentage = 0;
        List<PartialPaymentItem> toBeRemoved = new ArrayList<PartialPaymentItem>();
        for(int i = 0; i < this.partialPaymentItems.size(); i++)
        {
            PartialPaymentItem currentItem = this.partialPaymentItems.get(i);
            // Zero-share items are not validated; they are only collected for removal.
            if (currentItem.getPercentage() == 0)
            {
                toBeRemoved.add(currentItem);
            }
            else
            {
                // The index i is the item's position before any removal, so messages point at the
                // list as the user last saw it.
                currentItem.validateProperties(validationResults, i, periodText);
            }

            // Zero items add nothing, so removing them later does not change the total.
            totalPercentage += currentItem.getPercentage();
        }

        // Exact comparison: shares 50 and 30 give 80 and produce the message, as does an empty
        // list with total 0.
        if (totalPercentage != 100)
        {
            validationResults.add(UIText.textGlobal(periodText + "%1").param("%1",
                                  UIText.DE("Die Summe der zahlungswirksamen Anteile ergibt nicht 100%.")).build());
        }

        // Removal happens after the loop so that positions stay stable during it. It runs even
        // when messages were added, so validation changes stored state.
        this.partialPaymentItems.removeAll(toBeRemoved);
    }

    /**
     * Writes through the change manager, so the new value becomes visible according to the current
     * transaction.
     */
    private void setBasePeriodMode(BasePeriodMode basePeriodMode)
    {
        Transaction transaction = Transaction.current();
        writeField(basePeriodMode, basePeriodIndex, transaction);
    }

    private void setPaymentMode(PaymentMode paymentMode)
    {
        Transaction transaction = Transaction.current();
        writeField(paymentMode, paymentModeIndex, transaction);
    }

    /**
     * Returns the value as seen by the current transaction, not the raw field.
     */
    private BasePeriodMode getBasePeriodMode()
    {
        Transaction transaction = Transaction.current();
        return (BasePeriodMode) readField(basePeriodIndex, transaction);
    }

    public PaymentMode getPaymentMode()
    {
        Transaction transaction = Transaction.current();
        return (PaymentMode) readField(paymentModeIndex, transaction);
    }

    private BookableAccount getCashAccount()
    {
        Transaction transaction = Transaction.current();
        return (BookableAccount) readField(cashAccountIndex, transaction);
    }

    private BookableAccount getDepositAccount()
    {
        Transaction transaction = Transaction.current();
        return (BookableAccount) readField(depositAccountIndex, transaction);
    }

    public BookableAccount getLiabilityAccount()
    {
        Transaction transaction = Transaction.current();
        return (BookableAccount) readField(liabilityAccountIndex, transaction);
    }

    /**
     * Copies only base period, partial payments, sales tax and cash account into the row; payment
     * mode, liability and deposit accounts are not set here.
     */
    public void fillBookingRuleRow(BookingRuleRowContainer bookingRuleRowContainer)
    {
        bookingRuleRowContainer.setBasePeriodMode(this.getBasePeriodMode());
        bookingRuleRowContainer.setPaymentRuleContainer(new PaymentRuleContainer(this.createPartialPaymentItemContainers()));
        bookingRuleRowContainer.setSalesTax((SalesTaxTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(this.getSalesTax()));
        bookingRuleRowContainer.setCashAccount((AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(this.getCashAccount()));
    }

    /**
     * Clears the list first, so the result holds exactly the given containers, in their order.
     */
    private void replacePartialPaymentItems(List<PartialPaymentItemContainer> partialPaymentItemContainers)
    {
        this.partialPaymentItems.clear();

        for(PartialPaymentItemContainer dataContainer : partialPaymentItemContainers)
            this.partialPaymentItems.add(new PartialPaymentItem(dataContainer));
    }

    /**
     * Read-only view handed to booking helpers, so they cannot change the stored list.
     */
    private List<PartialPaymentItem> getPartialPaymentItems()
    {
        return Collections.unmodifiableList(this.partialPaymentItems);
    }

    /**
     * Every item is converted with the same base period mode, read once before the loop.
     */
    private List<PartialPaymentItemContainer> createPartialPaymentItemContainers()
    {
        List<PartialPaymentItemContainer> containers = new ArrayList<PartialPaymentItemContainer>();
        BasePeriodMode basePeriodMode = this.getBasePeriodMode();


        for(PartialPaymentItem oneItem : this.partialPaymentItems)
            containers.add(oneItem.createDataContainer(basePeriodMode));

        return containers;
    }

    /**
     * All three accounts are passed on, including any that are null.
     */
    @Override
    protected void registerAccounts(ListenerRegistrationHelper registrationHelper)
    {
        registrationHelper.register(this.getCashAccount());
        registrationHelper.register(this.getLiabilityAccount());
        registrationHelper.register(this.getDepositAccount());
    }

    /**
     * Each of the three accounts is checked by the helper, whether set or null.
     */
    @Override
    void applyUserMove(AccountUtil.UserMoveAccountHelper helper)
    {
        helper.checkGeneralLedgerAccount(this.getCashAccount());
        helper.checkGeneralLedgerAccount(this.getLiabilityAccount());
        helper.checkGeneralLedgerAccount(this.getDepositAccount());
    }

    /**
     * Adds the superclass's entries first, then all three accounts.
     */
    @Override
    void collectSalesTax(KillingVetoableSet accumulator)
    {
        super.collectSalesTax(accumulator);
        accumulator.add(this.getCashAccount());
        accumulator.add(this.getLiabilityAccount());
        accumulator.add(this.getDepositAccount());
    }

    @Override
    boolean matchesSalesTax(KillingVetoable vetoable)
    {
        // True when the superclass matches or the vetoable equals any of the three accounts.
        return super.matchesSalesTax(vetoable) || Util.equals(vetoable, this.getCashAccount()) || Util.equals(vetoable, this.getLiabilityAccount()) || Util.equals(vetoable, this.getDepositAccount());
    }

    /**
     * Writes the enums by constant name and each partial item as a child element. The attribute
     * and child names must match those read in readFromXMLElement.
     */
    @Override
    protected void fillXMLElement(LNElement element)
    {
        super.fillXMLElement(element);
        element.setAttribute("basePeriod", this.getBasePeriodMode().name());
        element.setAttribute("paymentMode", this.getPaymentMode().name());

        for(PartialPaymentItem partialPayment : this.partialPaymentItems)
            element.addChild(partialPayment.getXMLElement("PartialPaymentItem"));

        // The cash account is written in every case; the liability and deposit accounts are
        // written only when set, matching the optional reads on restore.
        element.setAttribute("cashAccountOID", XMLUtil.toString(this.getCashAccount().getObjectID()));
        if(this.getLiabilityAccount() != null)
            element.setAttribute("liabilityAccountOID", XMLUtil.toString(this.getLiabilityAccount().getObjectID()));
        if(this.getDepositAccount() != null)
            element.setAttribute("depositAccountOID", XMLUtil.toString(this.getDepositAccount().getObjectID()));
    }

    /**
     * Reverses fillXMLElement. valueOf accepts only the exact enum constant names, so an unknown
     * or missing name fails the restore.
     */
    private void readFromXMLElement(LNElement element)
    {
        Transaction transaction = Transaction.current();
        this.setBasePeriodMode(BasePeriodMode.valueOf(element.getAttribute("basePeriod")));
        this.setPaymentMode(PaymentMode.valueOf(element.getAttribute("paymentMode")));

        List<LNElement> partialElements = element.getChildren("PartialPaymentItem");
        // Items are appended in document order, which keeps the saved order.
        for(LNElement partialElement : partialElements)
            this.partialPaymentItems.add(new PartialPaymentItem(partialElement));
        
        // Stored object IDs are turned back into accounts through the restore context's import
        // mapping. The cash account attribute is read without a presence check; the other two
        // accounts are left unset when their attributes are absent.
        writeField((BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "cashAccountOID")), cashAccountIndex, transaction);
        if(XMLUtil.containsAttribute(element, "liabilityAccountOID"))
            writeField((BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "liabilityAccountOID")), liabilityAccountIndex, transaction);
        if(XMLUtil.containsAttribute(element, "depositAccountOID"))
            writeField((BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "depositAccountOID")), depositAccountIndex, transaction);
    }

    /**
     * Equal only for the same concrete class when the superclass state matches as well; compares
     * both enums by identity, the three accounts null-aware, and the partial item lists by their
     * own equals.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if((o == null) || (this.getClass() != o.getClass()))
            return false;
        if(!super.equals(o))
            return false;

        PaymentTimeDependentPartData that = (PaymentTimeDependentPartData) o;

        if(this.getBasePeriodMode() != that.getBasePeriodMode())
            return false;
        if(this.getCashAccount() != null ? !this.getCashAccount().equals(that.getCashAccount()) : that.getCashAccount() != null)
            return false;
        if(this.getDepositAccount() != null ? !this.getDepositAccount().equals(that.getDepositAccount()) : that.getDepositAccount() != null)
            return false;
        if(this.getLiabilityAccount() != null ? !this.getLiabilityAccount().equals(that.getLiabilityAccount()) : that.getLiabilityAccount() != null)
            return false;
        if(this.partialPaymentItems != null ? !this.partialPaymentItems.equals(that.partialPaymentItems) : that.partialPaymentItems != null)
            return false;
        return this.getPaymentMode() == that.getPaymentMode();

    }

    /**
     * Combines exactly the fields that equals compares, each null-safe, using the usual factor 31.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (this.getBasePeriodMode() != null ? this.getBasePeriodMode().hashCode() : 0);
        result = 31 * result + (this.getPaymentMode() != null ? this.getPaymentMode().hashCode() : 0);
        result = 31 * result + (this.partialPaymentItems != null ? this.partialPaymentItems.hashCode() : 0);
        result = 31 * result + (this.getCashAccount() != null ? this.getCashAccount().hashCode() : 0);
        result = 31 * result + (this.getLiabilityAccount() != null ? this.getLiabilityAccount().hashCode() : 0);
        result = 31 * result + (this.getDepositAccount() != null ? this.getDepositAccount().hashCode() : 0);
        return result;
    }

    /**
     * Indexes of the persistent fields, relative to the field count of the super class.
     */

    private static int basePeriodIndex = 0;
    private static int paymentModeIndex = 1;
    private static int partialPaymentListIndex = 2;
    private static int cashAccountIndex = 3;
    private static int liabilityAccountIndex = 4;
    private static int depositAccountIndex = 5;
    /**
     * Six own fields, indexes 0 to 5; this value is therefore also the own field count used by
     * _ln_getFieldCount.
     */
    private static int spareIndex = 6;

    /**
     * Absolute indexes 0 and 1 belong to the superclass; the rest are shifted by 2. Example:
     * absolute index 5 gives 5 - 2 = 3, which is cashAccount.
     */
    @Override
    public Object _ln_getFieldValue(int i_) {
        if (i_ < (2)) {
            return super._ln_getFieldValue(i_);
        }
        switch (i_ - (2)) {
            case 0:
                return basePeriodMode;
            case 1:
                return paymentMode;
            case 2:
                return partialPaymentItems;
            case 3:
                return cashAccount;
            case 4:
                return liabilityAccount;
            case 5:
                return depositAccount;
        }
        throw new IllegalStateException("wrong index: " + i_);
    }

    /**
     * Same index mapping as _ln_getFieldValue, casting the value to the field's type; an index
     * beyond the six own fields throws.
     */
    @Override
    public void _ln_setFieldValue(int i_, Object v) {
        if (i_ < (2)) {
            super._ln_setFieldValue(i_, v);
            return;
        }
        switch (i_ - (2)) {
            case 0:
                basePeriodMode = (BasePeriodMode) v;
                return;
            case 1:
                paymentMode = (PaymentMode) v;
                return;
            case 2:
                partialPaymentItems = (PersistentList) v;
                return;
            case 3:
                cashAccount = (BookableAccount) v;
                return;
            case 4:
                liabilityAccount = (BookableAccount) v;
                return;
            case 5:
                depositAccount = (BookableAccount) v;
                return;
        }
        throw new IllegalStateException("wrong index: " + i_);
    }

    /**
     * Superclass fields plus own fields: 2 + 6 = 8.
     */
    @Override
    public int _ln_getFieldCount() {
        return (2) + spareIndex;
    }

    /**
     * These persisted names differ from some Java field names (basePeriod, partialPaymentItemList,
     * and the two OrNull account names), so they must stay in step with stored data.
     */
    @Override
    public String _ln_getFieldName(final int i_) {
        if (i_ < (2)) {
            return super._ln_getFieldName(i_);
        }
        switch (i_ - (2)) {
            case 0:
                return "basePeriod";
            case 1:
                return "paymentMode";
            case 2:
                return "partialPaymentItemList";
            case 3:
                return "cashAccount";
            case 4:
                return "liabilityAccountOrNull";
            case 5:
                return "depositAccountOrNull";
        }
        throw new IllegalStateException("wrong index: " + i_);
    }

    /**
     * All six own fields return false, so none of them is kept in swap data.
     */
    @Override
    public boolean _ln_isSwappedField(final int i_) {
        if (i_ < (2)) {
            return super._ln_isSwappedField(i_);
        }
        switch (i_ - (2)) {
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
        }
        throw new IllegalStateException("wrong index: " + i_);
    }

    /**
     * Shifts a relative index by 2 to the absolute index, e.g. cashAccountIndex 3 becomes 5.
     */
    private Object readField(int pi, Transaction _lntxn) {
        return _ln_getChangeManager(_lntxn).getFieldValue(this, pi + 2, _lntxn);
    }

    private void writeField(Object pv, int pi, Transaction _lntxn) {
        _ln_getChangeManager(_lntxn).setFieldValue(this, pi + 2, pv, _lntxn);
    }

    /**
     * Uses the superclass's reported field count as the offset instead of the literal 2 used by
     * readField.
     */
    private Object readSwappedField2(int pi, Transaction _lntxn) {
        return _lntxn.readSwapData(this, pi + super._ln_getFieldCount());
    }

    private void writeSwappedField2(Object pv, int pi, Transaction _lntxn) {
        _lntxn.writeSwapData(this, pi + super._ln_getFieldCount(), (Data) pv);
    }

    /**
     * Passes straight to the superclass; no defaults are written and no list is created here.
     */
    public PaymentTimeDependentPartData(final LogConstructorElement _lnlce) {
        super(_lnlce);
    }

    /**
     * Also delegates fully to the superclass, without touching the fields of this class.
     */
    public PaymentTimeDependentPartData(final InstanceConstructorElement _lntie) {
        super(_lntie);
    }
}

/*
 * Persistent accrual rule part that turns incoming booking units into counter bookings. Each value
 * is paid either at once through the cash account or through a liability account. A liability is
 * then cleared by partial payments, and the net value is spread month by month over the period
 * against the delta account. When auto repeat is on, each unit is booked again every period
 * months, scaled by one ratio per repeat, until the usable month range ends. State is held in
 * transactional fields, accessed through read and write with a field index offset by the two
 * fields of the superclass. It can be built from a UI container or an XML element, and is written
 * back through createDataContainer and fillXMLElement.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.Day;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTaxBookingHandler;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.AccrualBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentMode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;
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
 * <p>
 * Persistent data of an accrual time dependent part.
 * </p>
 * <p>
 * see also
 * {@link com.calnolio.summa.shared.container.automaticbooking.AccrualBookingRulesDataContainer.AccrualBookingTimeDependentPartContainer}
 * </p>
 */
public final class AccrualTimeDependentPartData extends SalesTaxHolderPartData implements DefaultObjectGraphMember {
    /**
     * Number of months a booked value is spread over in bookPeriodicValues; it is also the step in
     * months between auto repeats.
     */
    private int period;

    /**
     * When true, calculateBookings books each unit again once per entry of percentageRepeats.
     */
    private boolean autoRepeat;

    /**
     * One ratio per repeat, where 10000 stands for the full unit value and 5000 for half. This
     * list is changed in place by its setter, by resizePercentageRepeats and by restoreFromXML.
     */
    private PersistentList<Long> percentageRepeats;

    /**
     * Decides whether bookValue credits the cash account directly (INSTANT_PAYMENT) or goes
     * through the liability account and partial payments.
     */
    private PaymentMode paymentMode;

    /**
     * Payment shares of the value with tax, in percent, used only when the payment mode is not
     * INSTANT_PAYMENT.
     */
    private PersistentList<PartialPaymentItem> partialPaymentItems;

    /**
     * Account credited on payment, either at once or on each partial payment date.
     */
    private BookableAccount cashAccount;

    /**
     * Account holding the open amount until partial payments clear it; it may be null for instant
     * payment.
     */
    private BookableAccount liabilityAccount;

    /**
     * Counter account of the monthly spread; it receives the positive side of each month's amount.
     */
    private BookableAccount deltaAccount;

    /**
     * Constructor by
     * 
     * @param container
     *            AccrualBookingTimeDependentPartContainer to initialize from
     * 
     */
    public AccrualTimeDependentPartData(
            AccrualBookingRulesDataContainer.AccrualBookingTimeDependentPartContainer container) {
        // The superclass takes the month range and sales tax from the container.
        super(container);
        Transaction transaction = Transaction.current();

        // The lists and a default payment mode must exist before the setters below run, because
        // setPercentageRepeats and setPartialPaymentItems clear and refill the existing lists
        // instead of replacing them.
        percentageRepeats = new PersistentArrayList<Long>();
        write(PaymentMode.INSTANT_PAYMENT, paymentModeIndex, transaction);
        partialPaymentItems = new PersistentArrayList<PartialPaymentItem>();

        setPeriod(container.getPeriod());
        setAutoRepeat(container.isAutoRepeat());
        setPercentageRepeats(container.getPercentageRepeatList());
        setPaymentMode(container.getPaymentMode());
        setPartialPaymentItems(container.getPartitialPaymentList());

        // Each account is resolved from its container view; the result can be null, which
        // validateProperties then reports.
        write((BookableAccount) SarahServerUtil
                .getIdentifiableOrNull(container.getCashAccount()), cashAccountIndex, transaction);
        write((BookableAccount) SarahServerUtil
                .getIdentifiableOrNull(container.getLiabilityAccount()), liabilityAccountIndex, transaction);
        write((BookableAccount) SarahServerUtil.getIdentifiableOrNull(container
                .getDeltaAccount()), deltaAccountIndex, transaction);
    }

    /**
     * Constructor by XML element
     * 
     * @param data
     *            declared as {@link LNElement} contains the data for constructor of
     *            AccrualTimeDependentPartData
     * 
     * @param financialArea
     *            the financial scope that contains the AccrualTimeDependentPartData
     * 
     */
    public AccrualTimeDependentPartData(LNElement data, FinancialArea financialArea) {
        // The lists are prepared first, because restoreFromXML only appends to them.
        super(data, financialArea);
        Transaction transaction = Transaction.current();

        percentageRepeats = new PersistentArrayList<Long>();
        write(PaymentMode.INSTANT_PAYMENT, paymentModeIndex, transaction);
        partialPaymentItems = new PersistentArrayList<PartialPaymentItem>();

        restoreFromXML(data);
    }

    /**
     * Compares the superclass state, then every field of this part. The accounts and scalars are
     * read through the transactional getters, while the two lists are compared through their
     * fields directly. It uses the same set of values as hashCode, so equal parts hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        AccrualTimeDependentPartData that = (AccrualTimeDependentPartData) o;

        if (isAutoRepeat() != that.isAutoRepeat()) {
            return false;
        }
        if (getPeriod() != that.getPeriod()) {
            return false;
        }
        if (getCashAccount() != null ? !getCashAccount().equals(that.getCashAccount())
                : that.getCashAccount() != null) {
            return false;
        }
        if (getDeltaAccount() != null ? !getDeltaAccount().equals(that.getDeltaAccount())
                : that.getDeltaAccount() != null) {
            return false;
        }
        if (getLiabilityAccount() != null ? !getLiabilityAccount().equals(that.getLiabilityAccount())
                : that.getLiabilityAccount() != null) {
            return false;
        }
        if (partialPaymentItems != null ? !partialPaymentItems.equals(that.partialPaymentItems)
                : that.partialPaymentItems != null) {
            return false;
        }
        if (getPaymentMode() != that.getPaymentMode()) {
            return false;
        }
        if (percentageRepeats != null ? !percentageRepeats.equals(that.percentageRepeats)
                : that.percentageRepeats != null) {
            return false;
        }

        return true;
    }

    /**
     * Combines the superclass hash with every value compared in equals, using the usual
     * multiply-by-31 chain.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + getPeriod();
        result = 31 * result + (isAutoRepeat() ? 1 : 0);
        result = 31 * result + (percentageRepeats != null ? percentageRepeats.hashCode() : 0);
        result = 31 * result + (getPaymentMode() != null ? getPaymentMode().hashCode() : 0);
        result = 31 * result + (partialPaymentItems != null ? partialPaymentItems.hashCode() : 0);
        result = 31 * result + (getCashAccount() != null ? getCashAccount().hashCode() : 0);
        result = 31 * result + (getLiabilityAccount() != null ? getLiabilityAccount().hashCode() : 0);
        result = 31 * result + (getDeltaAccount() != null ? getDeltaAccount().hashCode() : 0);
        return result;
    }

    /**
     * Registers all three accounts with the listener helper, so that changes to them reach this
     * part.
     */
    @Override
    protected void registerAccounts(ListenerRegistrationHelper register) {
        register.register(getCashAccount());
        register.register(getLiabilityAccount());
        register.register(getDeltaAccount());
    }

    /**
     * Cash and liability accounts are checked as general ledger accounts, and the delta account as
     * a sub-ledger account.
     */
    @Override
    void applyUserMove(AccountUtil.UserMoveAccountHelper userMove) {
        userMove.checkGeneralLedgerAccount(getCashAccount());
        userMove.checkGeneralLedgerAccount(getLiabilityAccount());
        userMove.checkSubLedgerAccount(getDeltaAccount());
    }

    /**
     * Adds the three accounts to the veto set on top of what the superclass collects.
     */
    @Override
    void collectSalesTax(KillingVetoableSet set) {
        super.collectSalesTax(set);
        set.add(getCashAccount());
        set.add(getLiabilityAccount());
        set.add(getDeltaAccount());
    }

    /**
     * A vetoable matches if the superclass matches it or if it is any one of the three accounts.
     */
    @Override
    boolean matchesSalesTax(KillingVetoable vetoable) {
        return super.matchesSalesTax(vetoable) || Util.equals(vetoable, getCashAccount())
                || Util.equals(vetoable, getLiabilityAccount())
                || Util.equals(vetoable, getDeltaAccount());
    }

    /**
     * Builds the UI container back from the stored state, as the counterpart of the container
     * constructor; accounts and sales tax become views that may be null.
     */
    @Override
    protected AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer createDataContainer() {
        return new AccrualBookingRulesDataContainer.AccrualBookingTimeDependentPartContainer(getMonthRange(),
                (SalesTaxTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getSalesTax()),
                getPeriod(), isAutoRepeat(), getPercentageRepeats(), getPaymentMode(),
                getPartialPaymentItemContainers(),
                (AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getCashAccount()),
                (AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getLiabilityAccount()),
                (AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getDeltaAccount()));
    }

    /**
     * Books each unit through bookValue on its own day. With auto repeat on, it then moves one
     * period forward per ratio. For each repeat it books the scaled value on the unit account on
     * the first day of that month and counter-books it through bookValue.
     */
    @Override
    protected void calculateBookings(
            CounterBookingData.BookingHandler bookingHandler,
            List<CounterBookingData.BookingHandler.BookingUnit> baseData) {
        // Repeats that fall outside this range are cut off.
        MonthRange usableMonthRange = bookingHandler.getCaller().getTimeLevel().getUsableMonthRange();
        // One sales tax handler is shared by all units of this run.
        SalesTaxBookingHandler salesTaxBookingHandler = new CounterBookingSalesTaxBookingHandler(
                bookingHandler);

        for (CounterBookingData.BookingHandler.BookingUnit bookingUnit : baseData) {
            bookValue(bookingHandler, salesTaxBookingHandler, bookingUnit.getAccount(), bookingUnit.getProfitCenter(),
                    bookingUnit.getLegalEntityPartnerItem(), bookingUnit.getDay(), bookingUnit.getValue(),
                    bookingUnit.getTransactionCurrency());

            if (isAutoRepeat()) {
                // The repeat months start from the month of the unit's day, not from its exact
                // day.
                Month currentMonth = LisaTimeUtil.dateToLisaDay(bookingUnit.getDay()).toMonth();

                for (Long ratio : getPercentageRepeats()) {
                    // With period 3 and a unit in January, the repeats fall in April, July and so
                    // on.
                    currentMonth = currentMonth.createMonth(getPeriod());
                    // The loop stops at the first month outside the range, so any later ratios are
                    // dropped as well.
                    if (!usableMonthRange.contains(currentMonth)) {
                        break;
                    }

                    // The ratio is in ten-thousandths: ratio 2500 on a value of 1000 gives
                    // round(0.25 * 1000) = 250.
                    long repValue = Math.round(ratio / 10000.0 * bookingUnit.getValue());
                    bookingHandler.addCounterBookingValue(bookingUnit.getAccount(), bookingUnit.getProfitCenter(),
                            bookingUnit.getTransactionType(), bookingUnit.getLegalEntityPartnerItem(),
                            LisaTimeUtil.toDate(currentMonth.getFirstDay()), repValue,
                            bookingUnit.getTransactionCurrency());
                    bookValue(bookingHandler, salesTaxBookingHandler, bookingUnit.getAccount(),
                            bookingUnit.getProfitCenter(), bookingUnit.getLegalEntityPartnerItem(),
                            LisaTimeUtil.toDate(currentMonth.getFirstDay()), repValue,
                            bookingUnit.getTransactionCurrency());
                }
            }
        }
    }

    /**
     * Reports each required value that is missing, with the prefix placed before the message. Cash
     * and delta accounts are always required; the liability account and the partial payments only
     * matter when payment is not instant.
     */
    @Override
    protected void validateProperties(@NotNull List<Data> errors, String prefix) {
        if (getCashAccount() == null) {
            errors.add(UIText.textGlobal(prefix + "%1").param("%1", UIText.DE("Bankkonto")).build());
        }

        if (getPaymentMode() != PaymentMode.INSTANT_PAYMENT) {
            if (getLiabilityAccount() == null) {
                errors.add(UIText.textGlobal(prefix + "%1")
                        .param("%1", UIText.DE("Forderungs- bzw. Verbindlichkeitskonto")).build());
            }

            // Validation can also remove partial payment items whose percentage is zero.
            validatePartialPayments(errors, prefix);
        }

        if (getDeltaAccount() == null) {
            errors.add(UIText.textGlobal(prefix + "%1").param("%1", UIText.DE("GuV-Konto")).build());
        }
    }

    /**
     * Adjusts percentageRepeats to the number of repeats that fit into the range: ceil(months /
     * period) - 1. For 12 months and period 3 that is 4 - 1 = 3; for 12 months and period 5 it is
     * 3 - 1 = 2. The first repeat counts the month after the base period.
     */
    void resizePercentageRepeats(MonthRange range) {
        int available = (int) Math.ceil(range.getMonthCount() / (double) getPeriod()) - 1;
        List<Long> newList = new ArrayList<Long>(available);

        // An empty list is first seeded with 10000, the full value, so that new slots have a value
        // to copy.
        if (available != 0 && percentageRepeats.isEmpty()) {
            percentageRepeats.add(10000L);
        }

        // Slots beyond the old size repeat the last existing ratio, so [10000, 5000] grown to 4
        // becomes [10000, 5000, 5000, 5000]. A shorter result simply truncates, and an available
        // count of 0 empties the list.
        Long last = null;
        for (int i = 0; i < available; i++) {
            if (i < percentageRepeats.size()) {
                last = percentageRepeats.get(i);
            }
            newList.add(last);
        }

        percentageRepeats.clear();
        percentageRepeats.addAll(newList);
    }

    /**
     * Books one value: sales tax first, then the payment side on the value with tax, then the
     * monthly spread on the net value.
     */
    private void bookValue(CounterBookingData.BookingHandler bookingHandler,
                           SalesTaxBookingHandler salesTaxBookingHandler, Account account, ProfitCenter profitCenter,
                           LegalEntityPartnerItem legalEntityPartnerItem, Date postingDate, long value,
                           TransactionCurrency currency) {
        // Without a sales tax the tax is 0, so the value with tax equals the net value.
        long tax = getSalesTax() == null ? 0 : getSalesTax().calculateSalesTaxValue(value);
        long valueWithTax = value + tax;

        if (getSalesTax() != null) {
            getSalesTax()
                    .bookSalesTax(salesTaxBookingHandler, profitCenter, postingDate, tax, currency);
        }

        // With instant payment the cash account is credited the full value with tax on the posting
        // date. Otherwise the liability account is credited, with the partner item, and the
        // partial payments later move that amount from the liability to the cash account.
        if (getPaymentMode() == PaymentMode.INSTANT_PAYMENT) {
            bookingHandler.addCounterBookingValue(getCashAccount(), profitCenter, null, null, postingDate,
                    -valueWithTax, currency);
        } else {
            bookingHandler.addCounterBookingValue(getLiabilityAccount(), profitCenter, null, legalEntityPartnerItem,
                    postingDate, -valueWithTax, currency);

            bookPartialPayments(bookingHandler, profitCenter, legalEntityPartnerItem, postingDate, valueWithTax,
                    currency);
        }

        // The spread uses the net value without tax, so tax never reaches the delta account.
        bookPeriodicValues(bookingHandler, account, profitCenter, legalEntityPartnerItem, postingDate, value,
                currency);
    }

    /**
     * Spreads the value over getPeriod() consecutive months starting with the posting month. Each
     * month's amount is taken off the original account and put on the delta account at the month's
     * last day. A period of 0 books nothing.
     */
    private void bookPeriodicValues(CounterBookingData.BookingHandler bookingHandler,
                                    Account account, ProfitCenter profitCenter,
                                    LegalEntityPartnerItem legalEntityPartnerItem, Date postingDate, long value,
                                    TransactionCurrency transactionCurrency) {
        Month monthAddition = LisaTimeUtil.dateToLisaDay(postingDate).toMonth();
        long valueLeft = value;

        for (int loopCount = 0; loopCount < getPeriod(); loopCount++) {
            Date monthEndDate = LisaTimeUtil.toDate(monthAddition.createMonth(loopCount).getLastDay());
            // The share is the same in every month; only the last month differs. If each share of
            // 100 over 3 months rounds to 33, then valueLeft is 1 after the third subtraction, and
            // the last month books 34.
            long monthlyAmount = MathUtil.round(value * 1.0 / getPeriod());
            valueLeft -= monthlyAmount;

            // the last month takes the rounding remainder
            if (loopCount == getPeriod() - 1) {
                monthlyAmount += valueLeft;
            }

            // Months whose amount is zero produce no booking pair.
            if (monthlyAmount != 0) {
                bookingHandler.addCounterBookingValue(account, profitCenter, null,
                        legalEntityPartnerItem, monthEndDate,
                        -monthlyAmount, transactionCurrency);

                bookingHandler.addCounterBookingValue(getDeltaAccount(), profitCenter, null,
                        legalEntityPartnerItem, monthEndDate,
                        monthlyAmount, transactionCurrency);
            }
        }
    }

    /**
     * Splits the value with tax into the partial payments. For each one, the liability is debited
     * and the cash account is credited at the end of the month in which that payment falls.
     */
    private void bookPartialPayments(CounterBookingData.BookingHandler bookingHandler,
                                     ProfitCenter profitCenter, LegalEntityPartnerItem legalEntityPartnerItem,
                                     Date postingDate, long valueWithTax, TransactionCurrency currency) {
        long valueLeftForPayments = valueWithTax;
        List<PartialPaymentItem> payments = getPartialPaymentItems();

        for (int count = 0; count < payments.size(); count++) {
            PartialPaymentItem paymentItem = payments.get(count);

            // The payment day is computed relative to the posting day, within the financial year
            // that starts at the area's first month.
            int firstMonthOfYear = bookingHandler.getCaller().getFinancialArea().getFirstMonthOfFinancialYear();
            Day day = paymentItem.getRelativeDate(BasePeriodMode.CURRENTMONTH)
                    .calcRelativeDay(
                            LisaTimeUtil.dateToLisaDay(postingDate),
                            DeviantYear.getDeviantYear(firstMonthOfYear));

            // Whatever day is computed, the payment is booked on the last day of its month.
            Date realizationDate = ln.base_data.time.point.Month.valueOf(day.getYear(), day.getMonthOfYear())
                    .getLastDayOfMonth();

            // Percentages are whole-number percent: with 1000 and items of 30 and 70, the payments
            // are 300 and 700. Any rounding difference goes to the last item.
            long value = MathUtil.round(valueWithTax * (paymentItem.getPercentage() / 100.0));
            valueLeftForPayments -= value;

            // the last payment takes the rounding remainder
            if (count == payments.size() - 1) {
                value += valueLeftForPayments;
            }

            if (value != 0) {
                bookingHandler.addCounterBookingValue(getLiabilityAccount(), profitCenter, null,
                        legalEntityPartnerItem, realizationDate,
                        value, currency);

                bookingHandler.addCounterBookingValue(getCashAccount(), profitCenter, null, null,
                        realizationDate,
                        -value, currency);
            }
        }
    }

    /**
     * These accessors read and write through the change manager of the current transaction, so
     * they see that transaction's view of each field.
     */
    private PaymentMode getPaymentMode() {
        return (PaymentMode) read(paymentModeIndex, Transaction.current());
    }

    private void setPaymentMode(PaymentMode paymentMode) {
        write(paymentMode, paymentModeIndex, Transaction.current());
    }

    private BookableAccount getCashAccount() {
        return (BookableAccount) read(cashAccountIndex, Transaction.current());
    }

    private BookableAccount getLiabilityAccount() {
        return (BookableAccount) read(liabilityAccountIndex, Transaction.current());
    }

    private BookableAccount getDeltaAccount() {
        return (BookableAccount) read(deltaAccountIndex, Transaction.current());
    }

    private int getPeriod() {
        return (int) read(periodIndex, Transaction.current());
    }

    private void setPeriod(int period) {
        write(period, periodIndex, Transaction.current());
    }

    private boolean isAutoRepeat() {
        return (boolean) read(autoRepeatIndex, Transaction.current());
    }

    private void setAutoRepeat(boolean autoRepeat) {
        write(autoRepeat, autoRepeatIndex, Transaction.current());
    }

    /**
     * Validates each non-empty item with its position in the list and checks that the percentages
     * add up to exactly 100. Zero items are removed only after the loop, so the indices passed to
     * the item validation stay those of the original list.
     */
    private void validatePartialPayments(
            @NotNull List<Data> errors,
            String prefix) {
        long sum = 0;

        List<PartialPaymentItem> itemsToRemove = new ArrayList<PartialPaymentItem>();

        for (int i = 0; i < partialPaymentItems.size(); i++) {
            // empty items are collected for removal, all others are validated
            PartialPaymentItem item = partialPaymentItems.get(i);
            if (item.getPercentage() == 0.0) {
                itemsToRemove.add(item);
            } else {
                item.validateProperties(errors, i, prefix);
            }

            // Zero items add nothing, so they do not affect the total.
            sum += item.getPercentage();
        }

        if (sum != 100) {
            errors.add(UIText.textGlobal(prefix + "%1")
                    .param("%1", UIText.DE("Die Summe der zahlungswirksamen Anteile ergibt nicht 100%.")).build());
        }

        // remove the empty items
        partialPaymentItems.removeAll(itemsToRemove);
    }

    /**
     * Refills the existing persistent list instead of assigning a new one.
     */
    private void setPercentageRepeats(List<Long> ratios) {
        percentageRepeats.clear();
        percentageRepeats.addAll(ratios);
    }

    /**
     * Returns the live list, so any change a caller makes goes straight into the stored ratios.
     */
    private List<Long> getPercentageRepeats() {
        return percentageRepeats;
    }

    /**
     * Replaces all items, building a new persistent item from each container in order.
     */
    private void setPartialPaymentItems(List<PartialPaymentItemContainer> partialPayments) {
        partialPaymentItems.clear();

        for (PartialPaymentItemContainer ppc : partialPayments) {
            partialPaymentItems.add(new PartialPaymentItem(ppc));
        }
    }

    /**
     * Read-only view, so that bookPartialPayments cannot change the stored items.
     */
    private List<PartialPaymentItem> getPartialPaymentItems() {
        return Collections.unmodifiableList(partialPaymentItems);
    }

    /**
     * Return a list of PartialPaymentItemContainers.
     *
     * @return the list of PartialPaymentItemContainers
     */
    private List<PartialPaymentItemContainer> getPartialPaymentItemContainers() {
        // Each item is turned back into a container relative to the current month, matching the
        // base used in bookPartialPayments.
        List<PartialPaymentItemContainer> result = new ArrayList<PartialPaymentItemContainer>();

        for (PartialPaymentItem vci : partialPaymentItems) {
            result.add(vci.createDataContainer(BasePeriodMode.CURRENTMONTH));
        }

        return result;
    }

    /**
     * This method is responsible to restore all properties from an XML element
     * 
     * @param data
     *            The XML element containing the properties
     */
    private void restoreFromXML(LNElement data) {
        // Writes the fields directly through write, bypassing the setters. A missing isAutoRepeat
        // attribute means false.
        Transaction transaction = Transaction.current();
        write(XMLUtil.getInteger(data, "period"), periodIndex, transaction);
        write(XMLUtil.getBoolean(data, "isAutoRepeat", false), autoRepeatIndex, transaction);

        // Ratios are appended in document order to the list prepared by the constructor.
        for (LNElement rep : (List<LNElement>) data.getChildren("PercentageRepeatElement")) {
            percentageRepeats.add(XMLUtil.getLong(rep, "value"));
        }

        // paymentMode must hold the name of a PaymentMode constant, because valueOf rejects any
        // other text.
        write(PaymentMode.valueOf(XMLUtil.getString(data, "paymentMode")), paymentModeIndex, transaction);

        for (LNElement child : (List<LNElement>) data.getChildren("PartialPaymentItem")) {
            partialPaymentItems.add(new PartialPaymentItem(child));
        }

        // The stored object IDs are mapped to accounts through the restore context. The liability
        // account is optional in the XML, while cash and delta are read in every case.
        write((BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(
                XMLUtil.getLong(data, "cashAccountOID")), cashAccountIndex, transaction);
        if (XMLUtil.containsAttribute(data, "liabilityAccountOID")) {
            write((BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(
                    XMLUtil.getLong(data, "liabilityAccountOID")), liabilityAccountIndex, transaction);
        }
        write((BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(
                XMLUtil.getLong(data, "deltaAccountOID")), deltaAccountIndex, transaction);
    }

    /**
     * This method fills in the XMLElement all the properties
     * 
     * @param data
     *            An XMLElement to store all the properties
     */
    @Override
    protected void fillXMLElement(LNElement data) {
        // Writes the same attributes and children that restoreFromXML reads.
        super.fillXMLElement(data);
        data.setAttribute("period", XMLUtil.toString(getPeriod()));
        data.setAttribute("isAutoRepeat", XMLUtil.toString(isAutoRepeat()));

        for (Long item : percentageRepeats) {
            LNElement ratio = new LNElement("PercentageRepeatElement");
            ratio.setAttribute("value", XMLUtil.toString(item));
            data.addChild(ratio);
        }

        data.setAttribute("paymentMode", XMLUtil.toString(getPaymentMode().name()));

        for (PartialPaymentItem item : partialPaymentItems) {
            data.addChild(item.getXMLElement("PartialPaymentItem"));
        }

        // Cash and delta accounts are dereferenced here, so both must be set before export; the
        // liability account is written only when present.
        data.setAttribute("cashAccountOID", XMLUtil.toString(getCashAccount().getObjectID()));

        if (getLiabilityAccount() != null) {
            data.setAttribute("liabilityAccountOID",
                    XMLUtil.toString(getLiabilityAccount().getObjectID()));
        }
        data.setAttribute("deltaAccountOID", XMLUtil.toString(getDeltaAccount().getObjectID()));
    }

    /**
     * Index of field: {@link #period}
     */
    private static int periodIndex = 0;

    /**
     * Index of field: {@link #autoRepeat}
     */
    private static int autoRepeatIndex = 1;

    /**
     * Index of field: {@link #percentageRepeats}
     */
    private static int percentageRepeatsIndex = 2;

    /**
     * Index of field: {@link #paymentMode}
     */
    private static int paymentModeIndex = 3;

    /**
     * Index of field: {@link #partialPaymentItems}
     */
    private static int partialPaymentItemsIndex = 4;

    /**
     * Index of field: {@link #cashAccount}
     */
    private static int cashAccountIndex = 5;

    /**
     * Index of field: {@link #liabilityAccount}
     */
    private static int liabilityAccountIndex = 6;

    /**
     * Index of field: {@link #deltaAccount}
     */
    private static int deltaAccountIndex = 7;

    /**
     * Index following the last field.
     */
    private static int unusedFieldIndex = 8;

    /**
     * Indices 0 and 1 belong to the superclass, and 2 to 9 map to this class's eight fields in the
     * order of the index constants. Any other index throws, and the exception is passed through
     * rethrowState.
     */
    @Override
    public Object _ln_getFieldValue(final int fieldIndex) {
        try {
            if (fieldIndex >= 2) {
        	switch (fieldIndex - 2) {
            case 0 :
        	return this.period;
            case 1 :
        	return this.autoRepeat;
            case 2 :
        	return this.percentageRepeats;
            case 3 :
        	return this.paymentMode;
            case 4 :
        	return this.partialPaymentItems;
            case 5 :
        	return this.cashAccount;
            case 6 :
        	return this.liabilityAccount;
            case 7 :
        	return this.deltaAccount;
        	}
        	throw new IllegalStateException("wrong index: "+fieldIndex);
            } else {
        	return super._ln_getFieldValue(fieldIndex);
            }
        } catch (final java.lang.IllegalStateException e) {
        throw rethrowState(e);
        }
    }

    /**
     * Sets a field by index with the same mapping as _ln_getFieldValue, casting the value to the
     * field's type. A value of the wrong type fails with a ClassCastException.
     */
    @Override
    public void _ln_setFieldValue(final int fieldIndex, final Object value) {
        try {
            if (fieldIndex >= 2) {
        	switch (fieldIndex - 2) {
            case 0 :
        	this.period = (Integer) value;
        	break;
            case 1 :
        	this.autoRepeat = (Boolean) value;
        	break;
            case 2 :
        	this.percentageRepeats = (PersistentList<Long>) value;
        	break;
            case 3 :
        	this.paymentMode = (PaymentMode) value;
        	break;
            case 4 :
        	this.partialPaymentItems = (PersistentList<PartialPaymentItem>) value;
        	break;
            case 5 :
        	this.cashAccount = (BookableAccount) value;
        	break;
            case 6 :
        	this.liabilityAccount = (BookableAccount) value;
        	break;
            case 7 :
        	this.deltaAccount = (BookableAccount) value;
        	break;
            default:
        	throw new IllegalStateException("wrong index: "+fieldIndex);
            }
            } else {
        	super._ln_setFieldValue(fieldIndex, value);
            }
        } catch (final java.lang.IllegalStateException e) {
        throw rethrowState(e);
        }
    }

    /**
     * Two superclass fields plus the eight fields of this class.
     */
    @Override
    public int _ln_getFieldCount() {
        return 10;
    }

    /**
     * The names returned here differ from the Java names for three fields: isAutoRepeat,
     * percentageRepeatList and liabilityAccountOrNull.
     */
    @Override
    public String _ln_getFieldName(final int fieldIndex) {
        try {
            if (fieldIndex >= 2) {
        	switch (fieldIndex - 2) {
            case 0 :
        	return "period";
            case 1 :
        	return "isAutoRepeat";
            case 2 :
        	return "percentageRepeatList";
            case 3 :
        	return "paymentMode";
            case 4 :
        	return "partialPaymentItemList";
            case 5 :
        	return "cashAccount";
            case 6 :
        	return "liabilityAccountOrNull";
            case 7 :
        	return "deltaAccount";
        	}
        	throw new IllegalStateException("wrong index: "+fieldIndex);
            } else {
        	return super._ln_getFieldName(fieldIndex);
            }
        } catch (final java.lang.IllegalStateException e) {
        throw rethrowState(e);
        }
    }

    /**
     * None of this class's eight fields is a swapped field.
     */
    @Override
    public boolean _ln_isSwappedField(final int fieldIndex) {
        try {
            if (fieldIndex >= 2) {
        	switch (fieldIndex - 2) {
            case 0 :
        	return false;
            case 1 :
        	return false;
            case 2 :
        	return false;
            case 3 :
        	return false;
            case 4 :
        	return false;
            case 5 :
        	return false;
            case 6 :
        	return false;
            case 7 :
        	return false;
        	}
        	throw new IllegalStateException("wrong index: "+fieldIndex);
            } else {
        	return super._ln_isSwappedField(fieldIndex);
            }
        } catch (final java.lang.IllegalStateException e) {
        throw rethrowState(e);
        }
    }

    /**
     * Read field value with index.
     */
    private Object read(final int index, final Transaction transaction) {
      // Adds the superclass's two fields, so index constant 0 maps to field index 2.
      return _ln_getChangeManager(transaction).getFieldValue(this, index + 2, transaction);
    }

    /**
     * Set field value with index.
     */
    private void write(final Object value, final int index, final Transaction transaction) {
      _ln_getChangeManager(transaction).setFieldValue(this, index + 2, value, transaction);
    }

    /**
     * Read swap field value.
     */
    private Object readSwap(final int index, final Transaction transaction) {
      // Unlike read and write, the swap offset is taken from the superclass field count at
      // runtime.
      return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    /**
     * Set swap field value.
     */
    private void writeSwap(final Object value, final int index, final Transaction transaction) {
      transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Log constructor.
     */
    public AccrualTimeDependentPartData(final LogConstructorElement logConstructorElement) {
      // Passes construction on to the superclass, without the list setup that the other
      // constructors do.
      super(logConstructorElement);
    }

    /**
     * Instance constructor for blueprints.
     */
    public AccrualTimeDependentPartData(final InstanceConstructorElement instanceConstructorElement) {
      super(instanceConstructorElement);
    }

    /**
     * Returns the exception unchanged, so that callers can write throw in front of the call.
     */
    private static IllegalStateException rethrowState(final IllegalStateException illegalStateException) {
        return illegalStateException;
    }
}

/*
 * Holds an ordered list of partial payment items, each a relative date with a percentage. The
 * constructor fills the list with two default items of 50 percent each, which depend on the base
 * period mode. Other code can also pass a ready-made list, or append items with addPaymentItem.
 * clone rebuilds the items for another base period mode, and toString lists them as percentages
 * with dates.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.time.MonthOfRelativePeriodicityFactory;
import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.lisa.time.RelativeMonth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public final class PaymentRuleContainer implements Serializable, Cloneable {

    /**
     * Never null; it is initialized once and only appended to by the methods here.
     */
    private final List<PartialPaymentItemContainer> paymentItems = new ArrayList<>();

    public static PaymentRuleContainer createEmpty() {
        return new PaymentRuleContainer(BasePeriodMode.CURRENTMONTH);
    }

    public PaymentRuleContainer(final BasePeriodMode basePeriodMode) {
        // Every mode gets two items of 50 percent each. CURRENTMONTH uses relative months, and the
        // other modes use the factory with the mode's factory type and the values given in each
        // case. Any other mode throws IllegalArgumentException.
        switch (basePeriodMode) {
            case CURRENTMONTH:
                this.initMonthMode();
                break;
            case CALENDARYEAR:
                this.initMonthesOfRelativePeriodicity(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 6, 12);
                break;
            case FINANCIALYEAR:
                this.initMonthesOfRelativePeriodicity(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 6, 12);
                break;
            case CALENDAR_QUARTER:
                this.initMonthesOfRelativePeriodicity(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 1, 2);
                break;
            case FINANCIAL_QUARTER:
                this.initMonthesOfRelativePeriodicity(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 1, 2);
                break;
            case CALENDAR_TRIMESTER:
                this.initMonthesOfRelativePeriodicity(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 1, 2);
                break;
            case FINANCIAL_TRIMESTER:
                this.initMonthesOfRelativePeriodicity(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 1, 2);
                break;
            case CALENDAR_SEMESTER:
                this.initMonthesOfRelativePeriodicity(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 1, 2);
                break;
            case FINANCIAL_SEMESTER:
                this.initMonthesOfRelativePeriodicity(basePeriodMode.getMonthOfRelativePeriodicityFactoryType(), 1, 2);
                break;
            default:
                throw new IllegalArgumentException("Unknown Type: " + basePeriodMode);
        }
    }

    /**
     * The items are added by reference, not cloned.
     */
    public PaymentRuleContainer(final List<PartialPaymentItemContainer> paymentItems) {
        this.paymentItems.addAll(paymentItems);
    }

    /**
     * For example, this adds 50 percent in the current month (offset 0) and 50 percent in the
     * following month (offset 1).
     */
    public void initMonthMode() {
        this.addPaymentItem(new RelativeMonth(0), 50);
        this.addPaymentItem(new RelativeMonth(1), 50);
    }

    /**
     * Both items are created with second argument 0. percentage1 and percentage2 go to the factory
     * as its third argument, while the item percentage is fixed at 50.
     */
    public void initMonthesOfRelativePeriodicity(final byte factoryType, final int percentage1, final int percentage2) {
        this.addPaymentItem(MonthOfRelativePeriodicityFactory.create(factoryType, 0, percentage1), 50);
        this.addPaymentItem(MonthOfRelativePeriodicityFactory.create(factoryType, 0, percentage2), 50);
    }

    public void addPaymentItem(final RelativeDate relativeDate, final long percentage) {
        this.paymentItems.add(new PartialPaymentItemContainer(relativeDate, percentage));
    }

    /**
     * Returns the live list; changes made through it change this container.
     */
    public List<PartialPaymentItemContainer> getPaymentItemList() {
        return this.paymentItems;
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException, as List.get does.
     */
    public PartialPaymentItemContainer getPaymentItem(final int index) {
        return this.paymentItems.get(index);
    }

    public boolean hasConfigs() {
        return !this.paymentItems.isEmpty();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (this.getClass() != o.getClass())) {
            return false;
        }

        final PaymentRuleContainer that = (PaymentRuleContainer) o;

        // Equality rests only on the item list, compared in order and by content.
        return (this.paymentItems != null) ? this.paymentItems.equals(that.paymentItems) : (that.paymentItems == null);
    }

    @Override
    public int hashCode() {
        return (this.paymentItems != null) ? this.paymentItems.hashCode() : 0;
    }

    /**
     * Each copy is a new item built for the given mode, which takes over the source item's
     * percentage and relative date; the relative date object is passed through the setter as it
     * is.
     */
    public PaymentRuleContainer clone(final BasePeriodMode basePeriodMode) {
        final List<PartialPaymentItemContainer> paymentItemsCopy = new ArrayList<>();
        for (final PartialPaymentItemContainer currentPayment : this.paymentItems) {
            final PartialPaymentItemContainer newPayment = new PartialPaymentItemContainer(basePeriodMode);
            newPayment.setPercentage(currentPayment.getPercentage());
            newPayment.setRelativeDate(currentPayment.getRelativeDate());
            paymentItemsCopy.add(newPayment);
        }
        return new PaymentRuleContainer(paymentItemsCopy);
    }

    @Override
    public String toString() {
        // An empty list gives the display string of "Nicht gesetzt", framed by dashes.
        if (this.paymentItems.isEmpty()) {
            return "- " + DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Nicht gesetzt")) + " -";
        }
        final StringBuilder result = new StringBuilder();
        final int itemCount = this.paymentItems.size();
        for (int i = 0; i < itemCount; i++) {
            final PartialPaymentItemContainer currentItem = this.paymentItems.get(i);
            // For example, two items give "50% <date>, 50% <date>", using each relative date's
            // display format.
            result.append(currentItem.getPercentage()).append("% ").append(currentItem.getRelativeDate().toDisplayFormat());
            if (i < (itemCount - 1)) {
                result.append(", ");
            }
        }
        return result.toString();
    }
}

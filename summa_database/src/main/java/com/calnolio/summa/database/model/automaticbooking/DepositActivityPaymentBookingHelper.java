/*
 * Turns activity amounts into deposit payment bookings. Each unit's value, plus sales tax if any,
 * is summed per account, profit center, transaction type, partner, period and currency. Each sum
 * is split over partial payment due dates on the payment account, and the open gap between amounts
 * and payments due is posted date by date to the counter or reversal account. calculateBookings
 * first accumulates every unit, then for each group books the partial payments, which record their
 * values as adjustments, and only then books the balancing entries that read those adjustments.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.time.point.Date;

public class DepositActivityPaymentBookingHelper implements PaymentBookingHelper {

    /**
     * May be null; then no tax is computed or booked and amounts are cumulated net.
     */
    private final SalesTax salesTax;
    private final Account paymentAccount;
    private final Account reversalAccount;
    private final Account counterAccount;
    private final int year;
    private final PaymentConfigCache paymentConfig;
    /**
     * Holds the per-group totals for the helper's whole lifetime; no code here clears it between
     * calls to calculateBookings.
     */
    private final BookingCumulator bookingCumulator;

    public DepositActivityPaymentBookingHelper(SalesTax salesTax,
                                               Account paymentAccount,
                                               Account reversalAccount,
                                               Account counterAccount,
                                               int year,
                                               BasePeriodMode basePeriodMode,
                                               List<PartialPaymentItem> paymentItems,
                                               MonthRange financialYearMonthRange) {
        this.salesTax = salesTax;
        this.paymentAccount = paymentAccount;
        this.reversalAccount = reversalAccount;
        this.counterAccount = counterAccount;
        this.year = year;

        this.paymentConfig = new PaymentConfigCache(basePeriodMode, year, paymentItems, financialYearMonthRange);
        this.bookingCumulator = new BookingCumulator(basePeriodMode, year);
    }

    @Override
    public void calculateBookings(CounterBookingData.BookingHandler bookingHandler,
                                  List<CounterBookingData.BookingHandler.BookingUnit> bookingUnits) {
        // All sales tax postings of this call go through this wrapper around the caller's handler.
        CounterBookingSalesTaxBookingHandler salesTaxHandler = new CounterBookingSalesTaxBookingHandler(bookingHandler);

        for (CounterBookingData.BookingHandler.BookingUnit bookingUnit : bookingUnits) {
            Date date = bookingUnit.getDay();
            ProfitCenter profitCenter = bookingUnit.getProfitCenter();
            LegalEntityPartnerItem partnerItem = bookingUnit.getLegalEntityPartnerItem();

            long valueNoTax = bookingUnit.getValue();
            // For a net value of 1000 and a tax yielding 190, the group receives 1190 while the
            // 190 is booked as tax separately.
            long salesTaxAmount = salesTax == null ? 0 : salesTax.calculateSalesTaxValue(valueNoTax);

            // amounts are cumulated including sales tax
            long amountWithTax = valueNoTax + salesTaxAmount;

            if (salesTax != null) {
                salesTax.bookSalesTax(salesTaxHandler, profitCenter, date, salesTaxAmount, bookingUnit.getTransactionCurrency());
            }

            // Units with equal keys in the same period are summed, but each keeps its own date so
            // the balancing step can post day by day.
            bookingCumulator.accumulate(
                    bookingUnit.getAccount(),
                    profitCenter,
                    bookingUnit.getTransactionType(),
                    partnerItem,
                    date,
                    amountWithTax,
                   bookingUnit.getTransactionCurrency()
            );
        }

        // Runs only after every unit is accumulated, so each group total is complete before it is
        // split into payments.
        for (Iterator<Map.Entry<BookingsKey, Bookings>> it = bookingCumulator.entries(); it.hasNext(); ) {
            Map.Entry<BookingsKey, Bookings> entry = it.next();
            BookingsKey key = entry.getKey();
            Bookings bookings = entry.getValue();
            // Order matters: bookPartialPayments records the adjustments that
            // bookBalancingCounterBookings reads, so swapping them would balance against no
            // payments.
            bookPartialPayments(bookingHandler, key, bookings);
            bookBalancingCounterBookings(bookingHandler, key, bookings);
        }
    }

    /**
     * Distributes the period total over the partial payment due dates and books them to the payment account.
     */
    private void bookPartialPayments(CounterBookingData.BookingHandler bookingHandler, BookingsKey key, Bookings bookings) {
        // Due dates are counted from the start of the group's period, not from the dates of the
        // units.
        Date activityDate = LisaTimeUtil.toDate(key.period.getFirstDay());  // first day of the period

        long remainingAmount = bookings.getTotal();

        List<PartialPaymentItem> ppis = paymentConfig.getPartialPaymentItemList();
        for (int i = 0; i < ppis.size(); i++) {
            PartialPaymentItem ppi = ppis.get(i);
            Date dueDate = paymentConfig.calcPaymentDay(activityDate, i);

            // Each part is based on the full total, not the remainder; with total 100 and 33.3,
            // 33.3, 33.4 percent, each rounds to 33.
            long value = MathUtil.round(ppi.getPercentage() / 100.0 * bookings.getTotal());
            remainingAmount -= value;
            // The last item takes whatever is left, so the parts always add up to the total even
            // if the percentages do not sum to 100; in the example above, remaining is 1 and the
            // last part becomes 34.
            if (i == ppis.size() - 1) {
                // compensate for rounding errors
                value += remainingAmount;
            }
            // Zero parts are neither posted nor recorded as adjustments.
            if (value != 0) {
                bookingHandler.addCounterBookingValue(paymentAccount, key.profitCenter, null, null, dueDate,
                        -value, key.currency);
                // The adjustment uses the same sign as the posting, so the balancing step sees the
                // payment at its due date.
                bookings.addAdjustment(dueDate, -value);
            }
        }
    }

    /**
     * Walks the group's dates in ascending order and keeps two running targets: the open balance,
     * which is cumulated amounts plus cumulated adjustments, belongs on one account and zero on
     * the other. Each posting is the difference between the target and what was already posted, so
     * the running totals always equal the target. When the item list is not empty, the adjustments
     * cancel the total, so both accounts end at zero.
     */
    private void bookBalancingCounterBookings(CounterBookingData.BookingHandler bookingHandler, BookingsKey key,
                                              Bookings bookings) {

        long totalInRev = 0;
        long totalOutRev = 0;
        long cumulativePaymentInBase = 0;
        long cumulativeAdjustments = 0;

        Iterator<Date> dateIt = bookings.sortedDates();
        while (dateIt.hasNext()) {
            Date date = dateIt.next();

            cumulativePaymentInBase += bookings.getAmount(date);
            cumulativeAdjustments += bookings.getAdjustment(date);

            long countersInRev;
            long countersOutRev;

            // Ties, including both sums being zero, take the counter branch; with a zero balance
            // both targets are zero and earlier postings are reversed.
            if (Math.abs(cumulativeAdjustments) >= Math.abs(cumulativePaymentInBase)) {
                // adjustments outweigh the amounts: the open balance goes to the counter account
                countersOutRev = -totalOutRev;
                countersInRev = -(cumulativePaymentInBase + cumulativeAdjustments) - totalInRev;
            } else {
                // otherwise the open balance goes to the reversal account
                countersOutRev = -(cumulativePaymentInBase + cumulativeAdjustments) - totalOutRev;
                countersInRev = -totalInRev;
            }

            // Example with amount 100 on the 10th and payments of 50 due on the 1st and the
            // following month's 1st. On the 1st the counter account gets 50. On the 10th the
            // counter account gets -50 and the reversal account gets -50. On the next 1st the
            // reversal account gets 50, and both totals are back at zero.
            totalInRev += countersInRev;
            totalOutRev += countersOutRev;

            // A zero delta means the target did not change for this account, so nothing is posted.
            if (countersInRev != 0) {
                bookingHandler.addCounterBookingValue(counterAccount, key.profitCenter, null, key.partnerItem, date,
                        countersInRev, key.currency);
            }
            if (countersOutRev != 0) {
                bookingHandler.addCounterBookingValue(reversalAccount, key.profitCenter, null, key.partnerItem, date,
                        countersOutRev, key.currency);
            }
        }
    }

    /**
     * Groups unit amounts by key, where the key's period is derived from each unit's date
     * according to the base period mode.
     */
    private static class BookingCumulator {

        private final BasePeriodMode periodMode;
        private final DeviantYear deviantYear;

        private final Map<BookingsKey, Bookings> bookingsByKey = new HashMap<BookingsKey, Bookings>();

        private BookingCumulator(BasePeriodMode periodMode, int year) {
            this.periodMode = periodMode;
            // Computed once from the year and used by every mode except the current-month mode.
            this.deviantYear = DeviantYear.getDeviantYear(year);
        }

        private void accumulate(Account account, ProfitCenter profitCenter, TransactionType transactionType,
                                LegalEntityPartnerItem partnerItem, Date date, long amount,
                                TransactionCurrency currency) {
            // A fresh key is built on each call; grouping relies on BookingsKey's equals and
            // hashCode.
            BookingsKey key = new BookingsKey(account, profitCenter, transactionType, partnerItem, periodOf(date), currency);
            Bookings bookings = bookingsByKey.get(key);
            if (bookings == null) {
                bookings = new Bookings();
                bookingsByKey.put(key, bookings);
            }
            bookings.addAmount(date, amount);
        }

        private Iterator<Map.Entry<BookingsKey, Bookings>> entries() {
            return bookingsByKey.entrySet().iterator();
        }

        /**
         * Maps a date to the period containing it; calendar and financial variants of a mode take
         * the same call, so any difference between them lies in the deviant year.
         */
        private Period periodOf(Date date) {
            final Period result;

            if (periodMode == BasePeriodMode.CURRENTMONTH) {
                // Month mode does not use the deviant year.
                result = LisaTimeUtil.dateToLisaDay(date).toMonth();
            } else if (periodMode == BasePeriodMode.CALENDAR_QUARTER || periodMode == BasePeriodMode.FINANCIAL_QUARTER) {
                result = LisaTimeUtil.dateToLisaDay(date).toQuarter(deviantYear);
            } else if (periodMode == BasePeriodMode.CALENDAR_TRIMESTER || periodMode == BasePeriodMode.FINANCIAL_TRIMESTER) {
                result = LisaTimeUtil.dateToLisaDay(date).toTrimester(deviantYear);
            } else if (periodMode == BasePeriodMode.CALENDAR_SEMESTER || periodMode == BasePeriodMode.FINANCIAL_SEMESTER) {
                result = LisaTimeUtil.dateToLisaDay(date).toSemester(deviantYear);
            } else if (periodMode == BasePeriodMode.CALENDARYEAR || periodMode == BasePeriodMode.FINANCIALYEAR) {
                result = LisaTimeUtil.dateToLisaDay(date).toYear(deviantYear);
            } else {
                // The exception propagates through accumulate out of calculateBookings.
                throw new IllegalArgumentException("Unknown mode: " + periodMode);
            }

            return result;
        }
    }

    /**
     * Immutable grouping key whose six fields are all null-tolerant.
     */
    private static class BookingsKey {

        private final Account account;
        private final ProfitCenter profitCenter;
        private final TransactionType transactionType;
        private final LegalEntityPartnerItem partnerItem;
        private final Period period;
        private final TransactionCurrency currency;

        private BookingsKey(Account account, ProfitCenter profitCenter, TransactionType transactionType,
                            LegalEntityPartnerItem partnerItem, Period period, TransactionCurrency currency) {
            this.account = account;
            this.profitCenter = profitCenter;
            this.transactionType = transactionType;
            this.partnerItem = partnerItem;
            this.period = period;
            this.currency = currency;
        }

        /**
         * Compares the same six fields that hashCode uses, which keeps the two consistent for
         * HashMap lookups.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BookingsKey)) {
                return false;
            }
            BookingsKey that = (BookingsKey) o;
            if (account != null ? !account.equals(that.account) : that.account != null) {
                return false;
            }
            if (period != null ? !period.equals(that.period) : that.period != null) {
                return false;
            }
            if (partnerItem != null ? !partnerItem.equals(that.partnerItem) : that.partnerItem != null) {
                return false;
            }
            if (profitCenter != null ? !profitCenter.equals(that.profitCenter) : that.profitCenter != null) {
                return false;
            }
            if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null) {
                return false;
            }
            if (currency != null ? !currency.equals(that.currency) : that.currency != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = account != null ? account.hashCode() : 0;
            result = 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
            result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
            result = 31 * result + (partnerItem != null ? partnerItem.hashCode() : 0);
            result = 31 * result + (period != null ? period.hashCode() : 0);
            result = 31 * result + (currency != null ? currency.hashCode() : 0);
            return result;
        }
    }

    /**
     * Per-group amounts and payment adjustments, both keyed by date.
     */
    private static class Bookings {

        private final Map<Date, Long> amountsByDate = new HashMap<Date, Long>();
        private final Map<Date, Long> adjustmentsByDate = new HashMap<Date, Long>();
        /**
         * Sums only amounts; adjustments never change it, so bookPartialPayments always splits the
         * total from before any payment.
         */
        private long total = 0;

        private void addAmount(Date date, long additional) {
            Long amount = amountsByDate.get(date);
            amountsByDate.put(date, amount == null ? additional : amount + additional);
            total += additional;
        }

        /**
         * Adding to the same date accumulates rather than replaces, so two payments due on one day
         * combine.
         */
        private void addAdjustment(Date date, long additional) {
            Long amount = adjustmentsByDate.get(date);
            adjustmentsByDate.put(date, amount == null ? additional : amount + additional);
        }

        private long getTotal() {
            return total;
        }

        /**
         * A date may exist in only one of the maps, so the union is taken; a new sorted list is
         * built on each call.
         */
        private Iterator<Date> sortedDates() {
            Set<Date> dates = new HashSet<Date>();
            dates.addAll(amountsByDate.keySet());
            dates.addAll(adjustmentsByDate.keySet());
            List<Date> sortedDates = new ArrayList<Date>(dates);
            Collections.sort(sortedDates, AbstractNaturalOrderedData::compareTo);
            return sortedDates.iterator();
        }

        /**
         * Returns 0 for a date that exists only among the adjustments.
         */
        private long getAmount(Date date) {
            Long amount = amountsByDate.get(date);
            return amount == null ? 0 : amount;
        }

        private long getAdjustment(Date date) {
            Long adjustment = adjustmentsByDate.get(date);
            return adjustment == null ? 0 : adjustment;
        }
    }

}

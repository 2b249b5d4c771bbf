/*
 * Declares the read-only view that the credit calculation uses of a credit business event. It
 * covers amounts, switches, a start day and a month count, plus per-month access to rate elements,
 * interest rates, repayment days, commitment interest elements and daily amounts. DailyValues
 * accumulates amounts per day, and InterestCalculationValues accumulates interest per date
 * interval for one interest rate. Both return their keys sorted by natural order.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.Month;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;

public interface CreditBECalculationData {

    byte getAmortizationType();

    long getCreditAmount();

    long getRemainderDebtAmount();

    boolean isRemainderAmortizationEnabled();

    Date getStartDay();

    Integer getMonthCount();

    byte getInterestCalculationMethod();

    boolean isCommitmentInterestEnabled();

    boolean isFeesEnabled();

    boolean isUnscheduledRepaymentEnabled();

    boolean isSubsequentBorrowingEnabled();

    boolean addInterestsToRemainingDebt();

    byte getValueCalculationBase();

    RateElementContainer getRateElementContainer(Month month);

    Month getStartMonthOfRateElementContainer(RateElementContainer rateElementContainer);

    double getInterestRate(Month month);

    Date getDayOfRepayment(Month month);

    boolean isInterestsDistributeExpenses();

    DateInterval getCommitmentInterestRange();

    InterestRateAndPaymentElementContainer getCommitmentInterestElementContainer(Month month);

    long getCommitmentInterestBaseValue();

    boolean isCommitmentInterestsDistributeExpenses();

    DailyValues getUnscheduledRepayments(Month month);

    DailyValues getSubsequentBorrowings(Month month);

    DailyValues getFees(Month month);

    boolean addFeesToRemainingDebt();

    boolean isFeesDistributeExpenses();


    public static class DailyValues {
        /**
         * Only non-zero amounts ever create an entry, and amounts on the same day add up; for
         * example, adding 5 and then 3 on one day stores 8. A day whose amounts cancel, such as 5
         * then -5, keeps an entry of 0 and still counts for isEmpty and getDays.
         */
        private Map<Date, Long> valuesByDay = new HashMap<Date, Long>();

        public void addValue(Date day, long value) {
            if (value == 0) {
                return;
            }
            final long previousValue = valuesByDay.containsKey(day) ? valuesByDay.get(day) : 0;
            valuesByDay.put(day, previousValue + value);
        }

        public Date[] getDays() {
            final List<Date> list = new ArrayList<Date>(valuesByDay.keySet());
            // Sorted with AbstractNaturalOrderedData.compareTo, so days come out in their natural
            // order whatever the insertion order was.
            Collections.sort(list, AbstractNaturalOrderedData::compareTo);
            return list.toArray(new Date[list.size()]);
        }

        public long getValue(Date day) {
            // The day must be present, for example one returned by getDays. An unknown day unboxes
            // null and throws a NullPointerException.
            return valuesByDay.get(day);
        }

        public long getSum() {
            long sum = 0;
            for (long l : valuesByDay.values()) {
                sum += l;
            }
            return sum;
        }

        /**
         * Goes through addValue, so zero values are skipped and matching days are summed. With
         * inverse true each value is subtracted; for example, 10 here and 4 in the other instance
         * gives 6.
         */
        public void addValues(DailyValues otherDailyValues, boolean inverse) {
            for (Map.Entry<Date, Long> entry : otherDailyValues.valuesByDay.entrySet()) {
                Date date = entry.getKey();
                long value = entry.getValue();
                addValue(date, inverse ? -value : value);
            }
        }

        public boolean isEmpty() {
            return valuesByDay.isEmpty();
        }
    }

    public static class InterestCalculationValues {
        private double interestRate;
        private Map<DateInterval, DataEntry> valuesByInterval = new HashMap<DateInterval, DataEntry>();

        public InterestCalculationValues(double interestRate) {
            this.interestRate = interestRate;
        }

        public void addValue(DateInterval interval, int daysRelevantForInterestCalculation, long remainingDebt, long interest) {
            // When the interval already exists, only the interest is accumulated; the day count
            // and remaining debt are replaced by this call's values. Example: adding (30 days,
            // 1000, 5) and then (31 days, 900, 2) for one interval stores 31 days, 900 and 7.
            final long previousValue = valuesByInterval.containsKey(interval) ? valuesByInterval.get(interval).getInterest() : 0;
            valuesByInterval.put(interval, new DataEntry(daysRelevantForInterestCalculation, remainingDebt, previousValue + interest));
        }

        public DateInterval[] getDayRanges() {
            final List<DateInterval> list = new ArrayList<DateInterval>(valuesByInterval.keySet());
            Collections.sort(list, AbstractNaturalOrderedData::compareTo);
            return list.toArray(new DateInterval[list.size()]);
        }

        public DataEntry getValue(DateInterval interval) {
            // Returns null for an interval that was never added.
            return valuesByInterval.get(interval);
        }

        public boolean isEmpty() {
            return valuesByInterval.isEmpty();
        }

        public double getInterestRate() {
            return interestRate;
        }

        public long getInterestSum() {
            long sum = 0;
            for (DataEntry dataEntry : valuesByInterval.values()) {
                sum += dataEntry.getInterest();
            }
            return sum;
        }

        public static class DataEntry {
            private int interestRelevantDays;
            private long remainingDebt;
            private long interest;

            /**
             * Private, so only code inside CreditBECalculationData can create entries; here only
             * InterestCalculationValues.addValue does.
             */
            private DataEntry(int days, long remainingDebt, long interest) {
                this.interestRelevantDays = days;
                this.remainingDebt = remainingDebt;
                this.interest = interest;
            }

            public int getInterestRelevantDays() {
                return interestRelevantDays;
            }

            public long getRemainingDebt() {
                return remainingDebt;
            }

            public long getInterest() {
                return interest;
            }
        }
    }
}

package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;

/**
 * Calculates a credit month by month: borrowings, scheduled and unscheduled repayments, fees,
 * running interest and commitment interest, and from them the remaining debt.
 * <p>
 * Conventions of this calculation:
 * <ul>
 * <li>Rates are fractions (0.05 is 5 %). The interest of a stretch of days is
 * {@code debt * rate * interestDays / daysOfYear}, rounded to whole currency units per stretch; the
 * interest calculator of the credit's method gives interest days and days of the year.</li>
 * <li>With the daily value base, a borrowing, unscheduled repayment or fee added to the debt counts
 * from its own day, and the scheduled repayment from the day after the day of repayment. With the
 * month begin base the whole month uses the debt at the start of the month, with the month end base
 * the debt at the end of the month after the scheduled repayment.</li>
 * <li>Rates (repayment and interest) are due in the months selected by the rate element's paying
 * method; the last month of the credit always settles the open interest.</li>
 * <li>An annuity covers the interest due and the repayment; when the element does not contain
 * amortization the rate pays interest only. An installment repays the element's amortization
 * part.</li>
 * <li>Scheduled repayments never take the debt below the remaining debt agreed for the end of the
 * term. With remainder amortization enabled that remaining debt is repaid in the last month.</li>
 * <li>Interest not paid in a month is either added to the debt (when configured) or carried as
 * unpaid interest until the next rate month.</li>
 * </ul>
 */
public class CreditBECalculator {

    /** Day count conventions, indexed by the interest calculation method codes of the credit. */
    private static final InterestCalculator[] INTEREST_CALCULATORS = {
            new German30360Calculator(),
            new ActualDaysCalculator(UIText.DE("Eurozinsmethode (act/360)"), 360),
            new ActualDaysCalculator(UIText.DE("Englische Methode (act/365)"), 365),
            new ActualDaysCalculator(UIText.DE("Taggenaue Methode (act/act)"), 0),
    };

    /**
     * The calculator for {@link CreditBEDataContainer#GERMAN_METHOD},
     * {@link CreditBEDataContainer#EURO_METHOD}, {@link CreditBEDataContainer#ENGLISH_METHOD} or
     * {@link CreditBEDataContainer#DAILY_METHOD}.
     *
     * @throws IllegalArgumentException for any other code
     */
    public static InterestCalculator getInterestCalculator(byte interestCalculationMethod) {
        if (interestCalculationMethod < 0 || interestCalculationMethod >= INTEREST_CALCULATORS.length) {
            throw new IllegalArgumentException("unknown interest calculation method: " + interestCalculationMethod);
        }
        return INTEREST_CALCULATORS[interestCalculationMethod];
    }

    /**
     * The result spans the credit's months (from the month of the start day, month count months
     * long), widened to the commitment interest range when that is enabled. Without a start day or
     * with no months the result has no months: its end month lies before its start month.
     */
    public CreditBECalculationResult calculate(CreditBECalculationData data) {
        Date startDay = data.getStartDay();
        // The credit stores its month count less one (12 months as 11; none stored is a single month)
        Integer monthCountValue = data.getMonthCount();
        int monthCount = monthCountValue == null ? 1 : monthCountValue + 1;
        if (startDay == null || startDay.isNIL() || monthCount <= 0) {
            Month month = startDay == null || startDay.isNIL()
                    ? LisaTimeUtil.dateToLisaDay(Date.today()).toMonth()
                    : LisaTimeUtil.dateToLisaDay(startDay).toMonth();
            return new CreditBECalculationResult(month, month.createMonth(-1));
        }
        Month creditStart = LisaTimeUtil.dateToLisaDay(startDay).toMonth();
        Month creditEnd = creditStart.createMonth(monthCount - 1);

        DateInterval commitmentRange = data.isCommitmentInterestEnabled() ? data.getCommitmentInterestRange() : DateInterval.NIL;
        Month resultStart = creditStart;
        Month resultEnd = creditEnd;
        Month commitmentSettlementMonth = null;
        if (!commitmentRange.isNIL()) {
            Month commitmentStart = LisaTimeUtil.dateToLisaDay(commitmentRange.getStart()).toMonth();
            Month commitmentEnd = LisaTimeUtil.dateToLisaDay(commitmentRange.getEnd()).toMonth();
            resultStart = commitmentStart.before(resultStart) ? commitmentStart : resultStart;
            resultEnd = commitmentEnd.after(resultEnd) ? commitmentEnd : resultEnd;
            commitmentSettlementMonth = commitmentEnd;
        }

        CreditBECalculationResult result = new CreditBECalculationResult(resultStart, resultEnd);
        InterestCalculator interestCalculator = getInterestCalculator(data.getInterestCalculationMethod());
        int monthsInResult = resultEnd.subtract(resultStart) + 1;
        long[] feeExpenses = new long[monthsInResult];

        long debt = 0;
        long unpaidInterest = 0;
        for (int index = 0; index < monthsInResult; index++) {
            Month month = resultStart.createMonth(index);
            boolean creditMonth = !month.before(creditStart) && !month.after(creditEnd);

            if (creditMonth) {
                unpaidInterest = calculateCreditMonth(data, result, interestCalculator, month, creditStart, creditEnd,
                        debt, unpaidInterest, feeExpenses, index, resultStart);
            }
            if (!commitmentRange.isNIL()) {
                calculateCommitmentInterest(data, result, interestCalculator, month, commitmentRange,
                        month.equals(commitmentSettlementMonth));
            }
            result.calculateRemainingDebt(month);
            debt = result.getRemainingDept(month);
        }

        for (int index = 0; index < monthsInResult; index++) {
            if (feeExpenses[index] != 0) {
                result.setExpensesFees(resultStart.createMonth(index), feeExpenses[index]);
            }
        }
        return result;
    }

    /**
     * Books one month of the credit term into the result, except for the remaining debt, and
     * returns the interest still unpaid after the month.
     */
    private long calculateCreditMonth(CreditBECalculationData data, CreditBECalculationResult result,
            InterestCalculator interestCalculator, Month month, Month creditStart, Month creditEnd, long debtAtStart,
            long unpaidInterest, long[] feeExpenses, int index, Month resultStart) {
        Date firstDay = LisaTimeUtil.toDate(month.getFirstDay());
        Date lastDay = LisaTimeUtil.toDate(month.getLastDay());

        // - changes of the debt on single days, the scheduled repayment excluded
        CreditBECalculationData.DailyValues debtChanges = new CreditBECalculationData.DailyValues();
        long borrowing = 0;
        if (month.equals(creditStart) && data.getCreditAmount() != 0) {
            debtChanges.addValue(data.getStartDay(), data.getCreditAmount());
            borrowing += data.getCreditAmount();
        }
        if (data.isSubsequentBorrowingEnabled()) {
            CreditBECalculationData.DailyValues borrowings = data.getSubsequentBorrowings(month);
            debtChanges.addValues(borrowings, false);
            borrowing += borrowings.getSum();
        }
        long unscheduledRepayment = 0;
        if (data.isUnscheduledRepaymentEnabled()) {
            CreditBECalculationData.DailyValues repayments = data.getUnscheduledRepayments(month);
            debtChanges.addValues(repayments, true);
            unscheduledRepayment = repayments.getSum();
        }
        if (data.isFeesEnabled()) {
            CreditBECalculationData.DailyValues fees = data.getFees(month);
            long feeSum = fees.getSum();
            boolean feesToDebt = data.addFeesToRemainingDebt();
            if (feesToDebt) {
                debtChanges.addValues(fees, false);
            }
            result.setFeesAmount(month, feeSum, feesToDebt);
            distributeFeeExpense(feeExpenses, index, resultStart, creditEnd, feeSum, data.isFeesDistributeExpenses());
        }
        result.setBorrowing(month, borrowing);
        result.setUnscheduledRepayment(month, unscheduledRepayment);

        long debtBeforeRepayment = debtAtStart + debtChanges.getSum();

        // - rate of the month
        RateElementContainer rateElement = data.getRateElementContainer(month);
        boolean rateMonth = rateElement.payRateIn(data.getStartMonthOfRateElementContainer(rateElement), month);
        boolean lastMonth = month.equals(creditEnd);
        boolean interestDue = rateMonth || lastMonth;

        double interestRate = data.getInterestRate(month);
        List<Segment> segments = createSegments(data, interestCalculator, month, firstDay, lastDay, debtAtStart,
                debtChanges, rateMonth || lastMonth ? data.getDayOfRepayment(month) : null, interestRate);

        // - the scheduled repayment
        long repayment = 0;
        if (rateMonth) {
            if (rateElement instanceof AnnuityCreditRateElementContainer) {
                AnnuityCreditRateElementContainer annuityElement = (AnnuityCreditRateElementContainer) rateElement;
                if (annuityElement.isContainsAmortization() && annuityElement.getAnnuity() != null) {
                    long annuity = annuityElement.getAnnuity().longValue();
                    repayment = annuityRepayment(annuity, unpaidInterest, segments, data.addInterestsToRemainingDebt());
                    // - the rate pays the interest as it is rounded per stretch below, the repayment the rest of it
                    repayment = Math.max(0, annuity - (data.addInterestsToRemainingDebt() ? 0 : unpaidInterest)
                            - interest(segments, repayment));
                }
            } else if (rateElement instanceof InstallmentCreditRateElementContainer) {
                InstallmentCreditRateElementContainer installmentElement = (InstallmentCreditRateElementContainer) rateElement;
                if (installmentElement.getAmortizationPart() != null) {
                    repayment = installmentElement.getAmortizationPart().longValue();
                }
            } else {
                throw new IllegalStateException("unknown rate element: " + rateElement.getClass().getName());
            }
            long floor = Math.max(0, data.getRemainderDebtAmount());
            repayment = Math.max(0, Math.min(repayment, debtBeforeRepayment - floor));
        }
        if (lastMonth && data.isRemainderAmortizationEnabled()) {
            repayment = Math.max(0, debtBeforeRepayment);
        }

        // - interest of the month with the final repayment
        CreditBECalculationData.InterestCalculationValues values = new CreditBECalculationData.InterestCalculationValues(interestRate);
        long interest = 0;
        for (Segment segment : segments) {
            long segmentDebt = segment.debt - (segment.afterRepayment ? repayment : 0);
            long segmentInterest = Math.round(segmentDebt * segment.factor);
            values.addValue(segment.interval, segment.interestDays, segmentDebt, segmentInterest);
            interest += segmentInterest;
        }

        boolean distributeExpenses = data.isInterestsDistributeExpenses();
        if (interestDue) {
            long paidInterest = unpaidInterest + interest;
            result.updateInterests(month, repayment, interest, paidInterest, values, true, false, distributeExpenses);
            return 0;
        }
        if (data.addInterestsToRemainingDebt()) {
            // - capitalised interest is an expense of the month it is added to the debt
            result.updateInterests(month, repayment, interest, unpaidInterest, values, false, true, true);
            return unpaidInterest;
        }
        long stillUnpaid = unpaidInterest + interest;
        result.updateInterests(month, repayment, interest, stillUnpaid, values, false, false, distributeExpenses);
        return stillUnpaid;
    }

    /**
     * The annuity pays the interest due and repays the rest. Interest of stretches after the
     * repayment depends on the repayment itself, so the repayment R solves
     * {@code R = annuity - unpaid - interestBefore - (debtAfter - R) * factorAfter}.
     */
    private static long annuityRepayment(long annuity, long unpaidInterest, List<Segment> segments,
            boolean interestsCapitalised) {
        double interestBefore = 0;
        double debtInterestAfter = 0;
        double factorAfter = 0;
        for (Segment segment : segments) {
            if (segment.afterRepayment) {
                debtInterestAfter += segment.debt * segment.factor;
                factorAfter += segment.factor;
            } else {
                interestBefore += segment.debt * segment.factor;
            }
        }
        // - capitalised interest is already part of the debt, only this month's interest is due
        double open = interestsCapitalised ? 0 : unpaidInterest;
        double repayment = (annuity - open - interestBefore - debtInterestAfter) / (1 - factorAfter);
        return Math.max(0, Math.round(repayment));
    }

    /** The month's interest, rounded per stretch, the repayment deducted in the stretches after it. */
    private static long interest(List<Segment> segments, long repayment) {
        long interest = 0;
        for (Segment segment : segments) {
            interest += Math.round((segment.debt - (segment.afterRepayment ? repayment : 0)) * segment.factor);
        }
        return interest;
    }

    /**
     * Splits the month into stretches of constant debt according to the value calculation base.
     */
    private static List<Segment> createSegments(CreditBECalculationData data, InterestCalculator interestCalculator,
            Month month, Date firstDay, Date lastDay, long debtAtStart, CreditBECalculationData.DailyValues debtChanges,
            Date dayOfRepayment, double interestRate) {
        List<Segment> segments = new ArrayList<>();
        double yearFactor = interestRate / interestCalculator.getDaysOfYear(month);
        byte valueBase = data.getValueCalculationBase();
        if (valueBase == RunningRateDataContainer.VALUE_CALCULATION_MONTH_BEGIN) {
            DateInterval interval = DateInterval.valueOf(firstDay, lastDay);
            int days = interestCalculator.getInterestDays(firstDay, lastDay);
            segments.add(new Segment(interval, days, debtAtStart, days * yearFactor, false));
            return segments;
        }
        if (valueBase == RunningRateDataContainer.VALUE_CALCULATION_MONTH_END) {
            DateInterval interval = DateInterval.valueOf(firstDay, lastDay);
            int days = interestCalculator.getInterestDays(firstDay, lastDay);
            segments.add(new Segment(interval, days, debtAtStart + debtChanges.getSum(), days * yearFactor, dayOfRepayment != null));
            return segments;
        }
        if (valueBase != RunningRateDataContainer.VALUE_CALCULATION_DAILY) {
            throw new IllegalArgumentException("unknown value calculation base: " + valueBase);
        }

        // - days on which a new stretch starts
        TreeSet<Date> starts = new TreeSet<>(Date::compareTo);
        starts.add(firstDay);
        for (Date day : debtChanges.getDays()) {
            if (!day.isBefore(firstDay) && !day.isAfter(lastDay)) {
                starts.add(day);
            }
        }
        Date repaymentEffective = null;
        if (dayOfRepayment != null && dayOfRepayment.isBefore(lastDay) && !dayOfRepayment.isBefore(firstDay)) {
            repaymentEffective = dayOfRepayment.next();
            starts.add(repaymentEffective);
        }

        List<Date> startList = new ArrayList<>(starts);
        for (int i = 0; i < startList.size(); i++) {
            Date start = startList.get(i);
            Date end = i + 1 < startList.size() ? startList.get(i + 1).previous() : lastDay;
            long debt = debtAtStart;
            for (Date day : debtChanges.getDays()) {
                if (!day.isAfter(start)) {
                    debt += debtChanges.getValue(day);
                }
            }
            boolean afterRepayment = repaymentEffective != null && !start.isBefore(repaymentEffective);
            int days = interestCalculator.getInterestDays(start, end);
            segments.add(new Segment(DateInterval.valueOf(start, end), days, debt, days * yearFactor, afterRepayment));
        }
        return segments;
    }

    /**
     * Without distribution the fee is an expense of its own month. With distribution it is spread
     * evenly over its month and the remaining months of the credit; the last of them takes the
     * rounding remainder.
     */
    private static void distributeFeeExpense(long[] feeExpenses, int index, Month resultStart, Month creditEnd,
            long feeSum, boolean distribute) {
        if (feeSum == 0) {
            return;
        }
        int lastIndex = creditEnd.subtract(resultStart);
        if (!distribute || lastIndex <= index) {
            feeExpenses[index] += feeSum;
            return;
        }
        int months = lastIndex - index + 1;
        long share = feeSum / months;
        for (int i = index; i < lastIndex; i++) {
            feeExpenses[i] += share;
        }
        feeExpenses[lastIndex] += feeSum - share * (months - 1);
    }

    /**
     * Commitment interest on the base amount for the days of the commitment range in the month. It
     * is paid in the months of the element's paying method and settled in the range's last month.
     */
    private static void calculateCommitmentInterest(CreditBECalculationData data, CreditBECalculationResult result,
            InterestCalculator interestCalculator, Month month, DateInterval commitmentRange, boolean settlementMonth) {
        Date firstDay = LisaTimeUtil.toDate(month.getFirstDay());
        Date lastDay = LisaTimeUtil.toDate(month.getLastDay());
        DateInterval monthInterval = DateInterval.valueOf(firstDay, lastDay);
        long commitmentInterest = 0;
        boolean pay = settlementMonth;
        if (monthInterval.overlaps(commitmentRange)) {
            Date from = commitmentRange.getStart().isAfter(firstDay) ? commitmentRange.getStart() : firstDay;
            Date to = commitmentRange.getEnd().isBefore(lastDay) ? commitmentRange.getEnd() : lastDay;
            InterestRateAndPaymentElementContainer element = data.getCommitmentInterestElementContainer(month);
            double rate = element.getInterestRate() == null ? 0 : element.getInterestRate().doubleValue();
            int days = interestCalculator.getInterestDays(from, to);
            commitmentInterest = Math.round(data.getCommitmentInterestBaseValue() * rate * days
                    / interestCalculator.getDaysOfYear(month));
            Month rangeStart = LisaTimeUtil.dateToLisaDay(commitmentRange.getStart()).toMonth();
            pay |= element.payRateIn(rangeStart, month);
        }
        result.updateCommitmentInterests(month, commitmentInterest, pay, data.isCommitmentInterestsDistributeExpenses());
    }

    /** A stretch of days with one debt. */
    private static final class Segment {
        private final DateInterval interval;
        private final int interestDays;
        private final long debt;
        /** rate * interestDays / daysOfYear */
        private final double factor;
        /** whether the scheduled repayment of the month is already deducted in this stretch */
        private final boolean afterRepayment;

        private Segment(DateInterval interval, int interestDays, long debt, double factor, boolean afterRepayment) {
            this.interval = interval;
            this.interestDays = interestDays;
            this.debt = debt;
            this.factor = factor;
            this.afterRepayment = afterRepayment;
        }
    }

    /**
     * A day count convention: how many interest days a stretch has and how many days make the
     * year.
     */
    public abstract static class InterestCalculator {
        private final UIText name;

        protected InterestCalculator(UIText name) {
            this.name = name;
        }

        public Data getName() {
            return name;
        }

        /** Days of the year that divide the interest of a stretch in the month. */
        public abstract int getDaysOfYear(Month month);

        /** Interest days from first to last, both included, within one month. */
        public abstract int getInterestDays(Date first, Date last);
    }

    /**
     * German method: every month has 30 interest days, a 31st counts nothing, and the last day of
     * a month fills it up to 30 (the last day of February counts as the 30th).
     */
    private static final class German30360Calculator extends InterestCalculator {
        private German30360Calculator() {
            super(UIText.DE("Deutsche Methode (30/360)"));
        }

        @Override
        public int getDaysOfYear(Month month) {
            return 360;
        }

        @Override
        public int getInterestDays(Date first, Date last) {
            return Math.max(0, position(last) - Math.min(first.getDayOfMonth() - 1, 30));
        }

        private static int position(Date day) {
            if (day.equals(day.getLastDayOfMonth())) {
                return 30;
            }
            return Math.min(day.getDayOfMonth(), 30);
        }
    }

    /**
     * Methods with the actual calendar days; a fixed year length or, with 0, the actual length of
     * the month's year.
     */
    private static final class ActualDaysCalculator extends InterestCalculator {
        private final int daysOfYear;

        private ActualDaysCalculator(UIText name, int daysOfYear) {
            super(name);
            this.daysOfYear = daysOfYear;
        }

        @Override
        public int getDaysOfYear(Month month) {
            return daysOfYear != 0 ? daysOfYear : Year.of(month.getYear()).length();
        }

        @Override
        public int getInterestDays(Date first, Date last) {
            return DateInterval.valueOf(first, last).toPeriod().getPeriodLength();
        }
    }
}

/*
 * Builds a month-by-month credit schedule as MonthData entries in a list. Each entry's index is
 * the offset that Month.subtract gives from fStartMonth. The package-private setters and update
 * methods fill one month at a time through getOrCreateMonthData, which pads the list with zeroed
 * entries up to the requested month. The public getters treat months outside the filled range as 0
 * or null. updateCommitmentInterests and calculateRemainingDebt read the preceding month's entry,
 * so months must be processed in ascending order for carried balances to come out right.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.Month;

import java.util.ArrayList;
import java.util.List;

public class CreditBECalculationResult {
    private final Month              fStartMonth;
    private final Month              fEndMonth;
    /**
     * Index i holds the month i months after fStartMonth. This class only appends entries and
     * never removes them.
     */
    private final List<MonthData>    fMonthDataList = new ArrayList<>();

    public CreditBECalculationResult(Month startMonth, Month endMonth) {
        fStartMonth = startMonth;
        fEndMonth = endMonth;
    }

    public Month getStartMonth() {
        return fStartMonth;
    }

    public Month getEndMonth() {
        return fEndMonth;
    }

    public long getRemainingDept(Month month) {
        MonthData monthData = getMonthData(month);
        // A month before the start or past the last filled entry yields 0 rather than an error.
        return monthData == null ? 0 : monthData.fRemainingDebt;
    }

    public long getBorrowing(Month month) {
        MonthData monthData = getMonthData(month);
        return monthData == null ? 0 : monthData.fBorrowing;
    }

    public long getCumulatedUnpaidInterests(Month month) {
        MonthData monthData = getMonthData(month);
        return monthData == null ? 0 : monthData.fCumulatedUnpaidInterests;
    }

    public MonthData getMonthData(Month month) {
        // Offset 0 is the start month itself. For example, with three entries, offsets 0 to 2 are
        // found, while offset 3 or -1 returns null.
        int delta = month.subtract(fStartMonth);
        if (delta < 0 || delta >= fMonthDataList.size()) {
            return null;
        }
        return fMonthDataList.get(delta);
    }

    void setBorrowing(Month month, long borrowing) {
        MonthData monthData = getOrCreateMonthData(month);
        monthData.fBorrowing = borrowing;
    }

    void setUnscheduledRepayment(Month month, long repayment) {
        MonthData monthData = getOrCreateMonthData(month);
        monthData.fUnscheduledRepayment = repayment;
    }

    /**
     * The flag picks the target field. fFeesChangingDebt is added to the remaining debt by
     * calculateRemainingDebt, while fPaidFees is not counted there.
     */
    void setFeesAmount(Month month, long feesAmount, boolean useQueryAmountAsExpenses) {
        MonthData monthData = getOrCreateMonthData(month);
        if (useQueryAmountAsExpenses) {
            monthData.fFeesChangingDebt = feesAmount;
        } else {
            monthData.fPaidFees = feesAmount;
        }
    }

    void setExpensesFees(Month month, long feesAmount) {
        MonthData monthData = getOrCreateMonthData(month);
        monthData.fExpenses_fees = feesAmount;
    }

    void updateCommitmentInterests(Month month, long commitmentInterests, boolean useQueryAmountAsRepayment, boolean useQueryAmountAsExpenses) {
        MonthData monthData = getOrCreateMonthData(month);
        // The previous month is read with getMonthData, not created, so a missing previous month
        // (including the one before fStartMonth) contributes 0.
        MonthData previousMonth = getMonthData(month.createMonth(-1));
        long previousCommitmentCumulatedUnpaidInterest = previousMonth == null ? 0 : previousMonth.fCumulatedUnpaidCommitmentInterests;
        // Paying clears the carried balance; otherwise this month's amount is added to it.
        // Example: carried 30 and commitmentInterests 10 give paid 40 and carry 0 when paying, or
        // carry 40 when not.
        if (useQueryAmountAsRepayment) {
            monthData.fPaidCommitmentInterests = commitmentInterests + previousCommitmentCumulatedUnpaidInterest;
            monthData.fCumulatedUnpaidCommitmentInterests = 0;
        } else {
            monthData.fCumulatedUnpaidCommitmentInterests = commitmentInterests + previousCommitmentCumulatedUnpaidInterest;
        }
        // With the expenses flag, only this month's amount becomes the expense (10 in the example
        // above). Otherwise a payment books the whole paid amount (40). With neither flag the
        // expense field keeps its value.
        if (useQueryAmountAsExpenses) {
            monthData.fExpenses_commitmentInterests = commitmentInterests;
        } else if (useQueryAmountAsRepayment) {
            monthData.fExpenses_commitmentInterests = monthData.fPaidCommitmentInterests;
        }
    }

    void updateInterests(Month month, long repayment, long interestsChangingDebt, long interests, CreditBECalculationData.InterestCalculationValues interestCalculationData, boolean useQueryAmountAsRepayment, boolean useQueryAmountAsInterestChangingDebt, boolean useQueryAmountAsExpenses) {
        MonthData monthData = getOrCreateMonthData(month);
        monthData.fInterestCalculationData = interestCalculationData;
        // Unlike updateCommitmentInterests, no previous-month balance is added here. The given
        // interests value is stored as is: as paid with the unpaid amount reset to 0, or as the
        // cumulated unpaid amount.
        if (useQueryAmountAsRepayment) {
            monthData.fRepayment = repayment;
            monthData.fPaidInterests = interests;
            monthData.fCumulatedUnpaidInterests = 0;
        } else {
            monthData.fCumulatedUnpaidInterests = interests;
            // fInterestsChangingDebt is only written on the unpaid path, and
            // calculateRemainingDebt adds it to the debt.
            if (useQueryAmountAsInterestChangingDebt) {
                monthData.fInterestsChangingDebt = interestsChangingDebt;
            }
        }
        if (useQueryAmountAsExpenses) {
            monthData.fExpenses_interests = interestsChangingDebt;
        } else if (useQueryAmountAsRepayment) {
            monthData.fExpenses_interests = monthData.fPaidInterests;
        }
    }

    void calculateRemainingDebt(Month month) {
        // The start month begins from zero debt. Any later month uses the entry from
        // createMonth(-1), which getOrCreateMonthData creates empty if missing, so an unprocessed
        // previous month counts as zero debt.
        long prevRemainingDebt = (month.equals(fStartMonth)) ? 0 : getOrCreateMonthData(month.createMonth(-1)).fRemainingDebt;
        MonthData monthData = getOrCreateMonthData(month);
        // Example: previous debt 1000, borrowing 0, repayment 200, unscheduled repayment 50, fees
        // changing debt 10 and interests changing debt 5 give 1000 - 200 - 50 + 10 + 5 = 765.
        monthData.fRemainingDebt = prevRemainingDebt + monthData.fBorrowing - monthData.fRepayment - monthData.fUnscheduledRepayment + monthData.fFeesChangingDebt + monthData.fInterestsChangingDebt;
    }

    private MonthData getOrCreateMonthData(Month month) {
        // A month before fStartMonth gives a negative offset. The loop skips it and list.get
        // throws IndexOutOfBoundsException, so callers must stay at or after the start month.
        int delta = month.subtract(fStartMonth);
        if (delta >= fMonthDataList.size()) {
            for (int i = fMonthDataList.size(); i <= delta; ++i) {
                fMonthDataList.add(new MonthData());
            }
        }
        return fMonthDataList.get(delta);
    }

    /**
     * Holds one month's amounts as longs. Fields that no update has set stay 0, and
     * fInterestCalculationData stays null until updateInterests runs for that month.
     */
    public static class MonthData {
        private long fBorrowing;
        private long fRepayment;
        private long fUnscheduledRepayment;
        long fFeesChangingDebt;
        long fInterestsChangingDebt;
        private long fPaidInterests;
        private long fPaidFees;
        private long fPaidCommitmentInterests;
        private CreditBECalculationData.InterestCalculationValues fInterestCalculationData;
        private long fExpenses_interests;
        private long fExpenses_fees;
        private long fExpenses_commitmentInterests;
        private long fCumulatedUnpaidCommitmentInterests;
        private long fCumulatedUnpaidInterests;
        private long fRemainingDebt;

        public long getBorrowing() {
            return fBorrowing;
        }

        public long getRepayment() {
            return fRepayment;
        }

        public long getUnscheduledRepayment() {
            return fUnscheduledRepayment;
        }

        public long getFeesChangingDebt() {
            return fFeesChangingDebt;
        }

        public long getInterestsChangingDebt() {
            return fInterestsChangingDebt;
        }

        public long getPaidInterests() {
            return fPaidInterests;
        }

        public long getPaidFees() {
            return fPaidFees;
        }

        public long getPaidCommitmentInterests() {
            return fPaidCommitmentInterests;
        }

        public long getExpenses_interests() {
            return fExpenses_interests;
        }

        public long getExpenses_fees() {
            return fExpenses_fees;
        }

        public long getExpenses_commitmentInterests() {
            return fExpenses_commitmentInterests;
        }

        public long getRemainingDebt() {
            return fRemainingDebt;
        }

        public long getCumulatedUnpaidInterests() {
            return fCumulatedUnpaidInterests;
        }

        public CreditBECalculationData.InterestCalculationValues getInterestCalculationData() {
            return fInterestCalculationData;
        }
    }
}

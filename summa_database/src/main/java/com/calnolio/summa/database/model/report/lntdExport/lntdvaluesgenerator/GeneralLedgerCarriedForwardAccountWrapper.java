/*
 * Sums increment and end values per period for one bookable account: accumulate adds bookings and
 * getIncValue and getEndValue read the totals back. Two wrappers are equal when their accounts are
 * equal, or both null, whatever sums they hold. They can therefore stand in for their account as
 * set members or map keys.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.account.BookableAccount;

import java.util.HashMap;
import java.util.Map;

final class GeneralLedgerCarriedForwardAccountWrapper {
    /**
     * Running totals for one period. Both start at zero and change only through add.
     */
    private static class Values {
        private long increment = 0;
        private long endValue = 0;

        private long getIncrement() {
            return increment;
        }

        private long getEndValue2() {
            return endValue;
        }

        private void add(long Inc, long EndVal) {
            increment += Inc;
            endValue += EndVal;
        }
    }

    private final Map<Period, Values> valuesByPeriod = new HashMap<>();

    private final BookableAccount account;

    GeneralLedgerCarriedForwardAccountWrapper(BookableAccount account) {
        this.account = account;
    }

    /**
     * A period never passed to accumulate reads as 0 instead of failing. getEndValue behaves the
     * same way.
     */
    public long getIncValue(Period period) {
        Values values = valuesByPeriod.get(period);
        if (values == null) return 0;
        else return values.getIncrement();
    }

    public long getEndValue(Period period) {
        Values values = valuesByPeriod.get(period);
        if (values == null) return 0;
        else return values.getEndValue2();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        GeneralLedgerCarriedForwardAccountWrapper that = (GeneralLedgerCarriedForwardAccountWrapper) o;

        if (account != null ? !account.equals(that.account) : that.account != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return account != null ? account.hashCode() : 0;
    }

    public BookableAccount getGeneralLedgerCarriedForwardAccount() {
        return account;
    }

    /**
     * The first call for a period creates its Values, and later calls add onto it. For example,
     * accumulate(p, 5, 100) followed by accumulate(p, 3, 20) leaves an increment of 8 and an end
     * value of 120 for p.
     */
    void accumulate(Period period, long Inc, long EndVal) {
        if (valuesByPeriod.containsKey(period))
            valuesByPeriod.get(period).add(Inc, EndVal);
        else {
            Values values = new Values();
            values.add(Inc, EndVal);
            valuesByPeriod.put(period, values);
        }
    }
}

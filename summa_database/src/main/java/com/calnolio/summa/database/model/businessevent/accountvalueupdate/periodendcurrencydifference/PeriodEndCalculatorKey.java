/*
 * Identifies a PeriodEndCalculator by its account, profit center, time level, valuation level and
 * transaction currency, for use as a hash key. equals and hashCode both work on exactly these five
 * fields and accept null in any of them.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.periodendcurrencydifference;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

/**
 * Key class to tell what PEC belongs to which dimension.
 */
class PeriodEndCalculatorKey {

    private final Account account;
    private final ProfitCenter profitCenter;
    private final TimeLevel timeLevel;
    private final ValuationLevel valuationLevel;
    private final TransactionCurrency transactionCurrency;

    /**
     * Creates a new PeriodEndCalculatorKey.
     *
     * @param account        account for the PEC
     * @param profitCenter        poc for the PEC
     * @param timeLevel      time level for the PEC
     * @param valuationLevel type level for the PEC
     * @param transactionCurrency transaction currency for the PEC
     */
    PeriodEndCalculatorKey(Account account, ProfitCenter profitCenter, TimeLevel timeLevel, ValuationLevel valuationLevel, TransactionCurrency transactionCurrency) {
        this.account = account;
        this.profitCenter = profitCenter;
        this.timeLevel = timeLevel;
        this.valuationLevel = valuationLevel;
        this.transactionCurrency = transactionCurrency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // instanceof also accepts subclasses and turns away null.
        if (!(o instanceof PeriodEndCalculatorKey)) {
            return false;
        }

        PeriodEndCalculatorKey that = (PeriodEndCalculatorKey) o;

        // Each comparison is null-tolerant: a null field matches only a null field on the other
        // key.
        if (this.account != null ? !this.account.equals(that.account) : that.account != null) {
            return false;
        }

        if (this.profitCenter != null ? !this.profitCenter.equals(that.profitCenter) : that.profitCenter != null) {
            return false;
        }

        if (this.timeLevel != null ? !this.timeLevel.equals(that.timeLevel) : that.timeLevel != null) {
            return false;
        }

        if (this.transactionCurrency != null ? !this.transactionCurrency.equals(that.transactionCurrency) : that.transactionCurrency != null) {
            return false;
        }

        if (this.valuationLevel != null ? !this.valuationLevel.equals(that.valuationLevel) : that.valuationLevel != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Fields are combined with factor 31 in declaration order, with null counting as 0.
        // Because equals uses the same five fields, equal keys always hash alike.
        int result = this.account != null ? this.account.hashCode() : 0;
        result = 31 * result + (this.profitCenter != null ? this.profitCenter.hashCode() : 0);
        result = 31 * result + (this.timeLevel != null ? this.timeLevel.hashCode() : 0);
        result = 31 * result + (this.valuationLevel != null ? this.valuationLevel.hashCode() : 0);
        result = 31 * result + (this.transactionCurrency != null ? this.transactionCurrency.hashCode() : 0);
        return result;
    }
}

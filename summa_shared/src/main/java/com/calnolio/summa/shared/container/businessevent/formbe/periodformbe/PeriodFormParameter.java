/*
 * Holds the settings shared by a whole period form: transaction currency, target and base
 * valuation levels, month range, periodicity, a profit center with its mode, and the labels of
 * parameters to show always. Each setter stores its value only when Util.equals finds it different
 * and returns whether it stored, so callers can track changes. getDefault builds an instance from
 * two month ranges via calculateMaxMonthRange, and checkFor later trims the range to a reference
 * range and can clear the profit center.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.container.businessevent.formbe.FormParameter;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.HashSet;
import java.util.Set;

import ln.base_util.Util;

public class PeriodFormParameter implements FormParameter {

    /**
     * New instances start in per-column mode; setProfitCenterMode stores whatever byte it gets.
     */
    public static final byte PROFIT_CENTER_MODE_PER_COLUMN = 1;
    public static final byte PROFIT_CENTER_MODE_GLOBAL = 2;

    /**
     * Takes the earlier of the two first months and always the period range's last month, ignoring
     * where initMonthRange ends: init March to June with period January to December gives January
     * to December, and init January to February with period April to June gives January to June.
     */
    public static MonthRange calculateMaxMonthRange(MonthRange initMonthRange, MonthRange periodRange) {
        Month firstMonth = initMonthRange.getFirstMonth();
        Month lastMonth =  periodRange.getLastMonth();
        if (periodRange.getFirstMonth().before(firstMonth)) {
            firstMonth = periodRange.getFirstMonth();
        }
        return PeriodFactory.createMonthRange(firstMonth, lastMonth);
    }

    public static PeriodFormParameter getDefault(
            TransactionCurrencyTreeDataNode transactionCurrency,
            IdentifiableView valuationLevel,
            IdentifiableView baseValuationLevel,
            MonthRange initMonthRange,
            MonthRange periodRange) {
        MonthRange monthRange = calculateMaxMonthRange(initMonthRange, periodRange);
        PeriodFormParameter rv = new PeriodFormParameter(
                transactionCurrency,
                valuationLevel,
                baseValuationLevel,
                monthRange,
                Month.periodicity
        );
        // Account and profit center parameters are marked as always shown by default.
        rv.addShowParameterAllways(PeriodFormBlockData.PARAM_ACCOUNT);
        rv.addShowParameterAllways(PeriodFormBlockData.PARAM_PROFITCENTER);
        return rv;
    }

    private TransactionCurrencyTreeDataNode transactionCurrency;
    private IdentifiableView valuationLevel;
    private IdentifiableView baseValuationLevel;
    private MonthRange monthRange;
    private Periodicity periodicity;
    private Set<String> showParameterAllways = new HashSet<>();
    private byte profitCenterMode = PROFIT_CENTER_MODE_PER_COLUMN;
    private IdentifiableView profitCenter;

    private PeriodFormParameter(
            TransactionCurrencyTreeDataNode transactionCurrency,
            IdentifiableView valuationLevel,
            IdentifiableView baseValuationLevel,
            MonthRange monthRange,
            Periodicity periodicity) {
        this.transactionCurrency = transactionCurrency;
        this.valuationLevel = valuationLevel;
        this.baseValuationLevel = baseValuationLevel;
        this.monthRange = monthRange;
        this.periodicity = periodicity;
    }

    /**
     * Leaves every value null apart from the empty label set and the per-column mode; the setters
     * fill them in.
     */
    public PeriodFormParameter() {
    }

    public boolean setProfitCenterMode(byte profitCenterMode) {
        if(this.profitCenterMode == profitCenterMode) {
            return false;
        }
        this.profitCenterMode = profitCenterMode;
        return true;
    }

    public boolean setProfitCenter(IdentifiableView profitCenter) {
        if(Util.equals(this.profitCenter, profitCenter)) {
            return false;
        }
        this.profitCenter = profitCenter;
        return true;
    }

    public boolean setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
        if(Util.equals(this.transactionCurrency, transactionCurrency)) {
            return false;
        }
        this.transactionCurrency = transactionCurrency;
        return true;
    }

    public boolean setValuationLevel(IdentifiableView valuationLevel) {
        if(Util.equals(this.valuationLevel, valuationLevel)) {
            return false;
        }
        this.valuationLevel = valuationLevel;
        return true;
    }

    public boolean setBaseValuationLevel(IdentifiableView baseValuationLevel) {
        if(Util.equals(this.baseValuationLevel, baseValuationLevel)) {
            return false;
        }
        this.baseValuationLevel = baseValuationLevel;
        return true;
    }

    public boolean setMonthRange(MonthRange monthRange) {
        if(Util.equals(this.monthRange, monthRange)) {
            return false;
        }
        this.monthRange = monthRange;
        return true;
    }

    public boolean setPeriodicity(Periodicity periodicity) {
        if(Util.equals(this.periodicity, periodicity)) {
            return false;
        }
        this.periodicity = periodicity;
        return true;
    }

    /**
     * Returns true only when the label was not yet present, since the set ignores duplicates.
     */
    public boolean addShowParameterAllways(String label) {
        return showParameterAllways.add(label);
    }

    public boolean removeShowParameterAllways(String label) {
        return showParameterAllways.remove(label);
    }

    public void clearShowParameterAllways() {
        showParameterAllways.clear();
    }


    @Override
    public byte getProfitCenterMode() {
        return profitCenterMode;
    }

    @Override
    public IdentifiableView getProfitCenter() {
        return profitCenter;
    }

    @Override
    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return transactionCurrency;
    }

    @Override
    public IdentifiableView getValuationLevel() {
        return valuationLevel;
    }

    @Override
    public IdentifiableView getBaseValuationLevel() {
        return baseValuationLevel;
    }

    /**
     * Callers get a read-only view and change the set only through the add, remove and clear
     * methods.
     */
    public Set<String> getShowParamterAllwaysSet() {
        return CollectionUtil.unmodifiableSet(showParameterAllways);
    }

    public MonthRange getMonthRange() {
        return monthRange;
    }

    public Periodicity getPeriodicity() {
        return periodicity;
    }

    public int checkFor(MonthRange referenceRange, boolean clearProfitCenter) {
        // 1: nothing changed, 2: something may have changed
        int rv = 1;
        // The range only shrinks: when the reference range ends before the stored one, the end
        // moves back to the reference end, and the start is kept unless it lies after the new end,
        // in which case it takes the reference start. Stored January to December with reference
        // January to June gives January to June; stored September to December with reference March
        // to June gives March to June.
        if(referenceRange.getLastMonth().before(monthRange.getLastMonth())) {
            Month lastMonth = referenceRange.getLastMonth();
            Month firstMonth = monthRange.getFirstMonth().after(lastMonth) ? referenceRange.getFirstMonth() : monthRange.getFirstMonth();
            monthRange = PeriodFactory.createMonthRange(firstMonth, lastMonth);
            rv = 2;
        }
        if (clearProfitCenter) {
            // setProfitCenter(null) returns true only if a profit center was stored, so clearing
            // an empty one keeps the code at 1 unless the range changed.
            rv = setProfitCenter(null) || rv != 1 ? 2 : 1;
        }
        return rv;
    }
}

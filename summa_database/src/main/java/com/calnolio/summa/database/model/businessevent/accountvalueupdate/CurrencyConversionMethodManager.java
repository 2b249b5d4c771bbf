/*
 * Maps month offsets, counted from the first month of the actual time level, to the currency
 * conversion calculation method in force and to the financial year period that contains them. The
 * constructor turns the conversion's method start months and year-to-date begin months into sorted
 * offset lists. The lookups then pick the nearest start at or before a given offset and memoise
 * the answer under that offset.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CurrencyConversionMethodManager {

    /**
     * An inclusive range of month offsets; equality and hash use only the two indices.
     */
    public static class FinancialYearPeriod {
        private final int startIndex;
        private final int endIndex;

        public FinancialYearPeriod(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FinancialYearPeriod)) return false;

            FinancialYearPeriod that = (FinancialYearPeriod) o;
            if (endIndex != that.endIndex) return false;
            if (startIndex != that.startIndex) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = startIndex;
            result = 31 * result + endIndex;
            return result;
        }
    }

    /**
     * Kept sorted so that the lookups can scan backwards for the latest start at or before an
     * offset.
     */
    private final List<Integer> calculationMethodStartIndices = new ArrayList<>();
    private final Map<Integer, CalculationMethod> calculationMethodsByIndex = new HashMap<>();
    private final List<Integer> financialYearStartIndices = new ArrayList<>();
    private final Map<Integer, FinancialYearPeriod> financialYearPeriodsByIndex = new HashMap<>();

    public CurrencyConversionMethodManager(CurrencyConversion cc) {
        Month startMonth = SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange().getFirstMonth();
        // Offset of the actual time level's last month; the last year-to-date span ends just after
        // it.
        int lastIndex = SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange().getLastMonth().subtract(startMonth);

        for (Map.Entry<Month, CalculationMethod> entry : cc.getCurrencyConversionMethods().entrySet()) {
            int i = entry.getKey().subtract(startMonth);
            calculationMethodStartIndices.add(i);
            calculationMethodsByIndex.put(i, entry.getValue());
        }
        Collections.sort(calculationMethodStartIndices);

        List<Integer> yftIndices = new ArrayList<>();
        Iterator<Month> yftMonths = cc.getYTDBeginMonths();
        while(yftMonths.hasNext())
            yftIndices.add(yftMonths.next().subtract(startMonth));
        Collections.sort(yftIndices);

        for (int y = 0; y < yftIndices.size(); y++) {
            int start = yftIndices.get(y);
            // Each year-to-date begin runs up to the next begin and is cut into periods of at most
            // 12 months. Example: begins at 0 and 30 with lastIndex 47 give periods 0-11, 12-23,
            // 24-29, 30-41 and 42-47.
            int end = y == yftIndices.size() - 1 ? lastIndex + 1 : yftIndices.get(y + 1);
            for (int i = start; i < end; i += 12) {
                int periodEnd = Math.min(end - 1, i + 11);
                financialYearStartIndices.add(i);
                financialYearPeriodsByIndex.put(i, new FinancialYearPeriod(i, periodEnd));
            }
        }
    }

    /**
     * Returns null, without memoising, when index lies before every method start. Otherwise
     * returns the method of the latest start at or before index; with starts 0 and 6, index 8 gets
     * the method of 6, which is then stored under 8.
     */
    public CalculationMethod getCalculationMethod(int index) {
        CalculationMethod am = calculationMethodsByIndex.get(index);
        if (am == null) {
            for (int i = calculationMethodStartIndices.size() - 1; i >= 0; i--) {
                int ii = calculationMethodStartIndices.get(i);
                if (index >= ii) {
                    am = calculationMethodsByIndex.get(ii);
                    calculationMethodsByIndex.put(index, am);
                    break;
                }
            }
        }
        return am;
    }

    /**
     * Memoised entries only repeat the values of real starts, so scanning all values still
     * reflects the configured methods.
     */
    public boolean containsAccountValueConversion() {
        boolean containsAccountValueConversion = false;
        for (CalculationMethod am : calculationMethodsByIndex.values()) {
            if (am == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE) {
                containsAccountValueConversion = true;
                break;
            }
        }
        
        return containsAccountValueConversion;
    }
    
    /**
     * Checks every month of the inclusive period and memoises the lookups along the way.
     */
    public boolean containsAccountLevelConversion(final FinancialYearPeriod financialYearPeriod) {
        boolean containsAccountLevelConversion = false;
        for (int i = financialYearPeriod.getStartIndex(); i <= financialYearPeriod.getEndIndex(); i++) {
            if (getCalculationMethod(i) == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE) {
                containsAccountLevelConversion = true;
                break;
            }
        }

        return containsAccountLevelConversion;
    }

    /**
     * Returns null when index precedes the first year-to-date begin or when no begin exists.
     */
    public FinancialYearPeriod getFinancialYearPeriod(int index) {
        FinancialYearPeriod period = financialYearPeriodsByIndex.get(index);
        if (period == null) {
            for (int i = financialYearStartIndices.size() - 1; i >= 0; i--) {
                int ii = financialYearStartIndices.get(i);
                if (index >= ii) {
                    period = financialYearPeriodsByIndex.get(ii);
                    financialYearPeriodsByIndex.put(index, period);
                    break;
                }
            }
        }
        return period;
    }

}

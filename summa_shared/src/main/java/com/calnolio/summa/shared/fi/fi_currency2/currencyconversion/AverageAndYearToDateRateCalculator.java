/*
 * Static helpers that derive exchange rates by averaging monthly values supplied by provider
 * interfaces. Months without a rate are skipped. When no month has one, the result is 1.0. With
 * invertRate, reciprocals are averaged and the mean is inverted back, giving a harmonic mean.
 */
package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import com.calnolio.lisa.time.Month;

public final class AverageAndYearToDateRateCalculator {
    public static double calculateYearToDateRate(AverageRateProvider provider, Month month, int firstMonthOfFinancialYear, boolean invertRate) {
        // Counts months back to the start of the financial year. Example: month 3 with the year
        // starting in month 10 gives -7, then 5 after the wrap, and 6 after the increment,
        // covering month 3 back through month 10.
        int monthsToConsider = month.getMonthOfYear() - firstMonthOfFinancialYear;
        if (monthsToConsider < 0) {
            monthsToConsider += 12;
        }

        ++monthsToConsider;
        double sum = 0.0D;
        int count = 0;

        double avg;
        for(int i = 0; i < monthsToConsider; ++i) {
            Month m = month.createMonth(-i);
            if (provider.hasAverageRate(m)) {
                ++count;
                // Averaging reciprocals means the result is consistent whichever direction the
                // rate is quoted in.
                sum += invertRate ? 1.0D / provider.getAverageRate(m) : provider.getAverageRate(m);
            }
        }

        if (count > 0) {
            avg = sum / (double)count;
            return invertRate ? 1.0D / avg : avg;
        } else {
            // 1.0 acts as a neutral rate when no month in range has data.
            return 1.0D;
        }
    }

    /**
     * Averages the end rate of the previous month and of this month. With end rates 1.10 and 1.20,
     * the result is 1.15; inverted, it is 1 / ((0.90909 + 0.83333) / 2) ≈ 1.14783.
     */
    public static double calculateAverageRate(EndRateProvider provider, Month month, boolean invertRate) {
        double sum = 0.0D;
        int count = 0;

        double rate;
        for (Month m : new Month[]{month.createMonth(-1), month}) {
            if (provider.hasEndRate(m)) {
                ++count;
                sum += invertRate ? 1.0D / provider.getEndRate(m) : provider.getEndRate(m);
            }
        }

        if (count > 0) {
            rate = sum / (double)count;
            return invertRate ? 1.0D / rate : rate;
        } else {
            return 1.0D;
        }
    }

    /**
     * Throws to block instantiation, including by reflection.
     */
    private AverageAndYearToDateRateCalculator() {
        throw new AssertionError();
    }
}

/*
 * Source of monthly average rates; callers check hasAverageRate before calling getAverageRate.
 */
package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import com.calnolio.lisa.time.Month;

public interface AverageRateProvider {
    boolean hasAverageRate(Month month);

    double getAverageRate(Month month);
}

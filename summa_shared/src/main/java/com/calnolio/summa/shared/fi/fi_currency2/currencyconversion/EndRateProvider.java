/*
 * Reports, per month, whether an end rate exists and its value.
 */
package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import com.calnolio.lisa.time.Month;

public interface EndRateProvider {
	boolean hasEndRate(Month month);
	double getEndRate(Month month);
}

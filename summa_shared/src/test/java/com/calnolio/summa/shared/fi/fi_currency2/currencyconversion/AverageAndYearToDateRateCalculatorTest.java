/*
 * Checks two static rate calculations on map-backed providers: the year-to-date rate as the mean
 * of monthly averages from the financial year's start month to the asked month, optionally on
 * inverted rates, and the average rate from month-end rates.
 */
package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.time.Month;

class AverageAndYearToDateRateCalculatorTest {

	private static AverageRateProvider averages(Map<Month, Double> rates) {
		return new AverageRateProvider() {
			public boolean hasAverageRate(Month month) {
				return rates.containsKey(month);
			}

			// A month without an entry would throw NullPointerException when the null is unboxed,
			// so this provider only serves months hasAverageRate accepts.
			public double getAverageRate(Month month) {
				return rates.get(month);
			}
		};
	}

	@Test
	void yearToDateRateAveragesFromTheFinancialYearsStartAcrossTheCalendarYear() {
		Map<Month, Double> rates = new HashMap<>();
		rates.put(Month.create(2024, 3), 100.0); // before the financial year that starts in April
		rates.put(Month.create(2024, 4), 1.0);
		rates.put(Month.create(2024, 12), 2.0);
		rates.put(Month.create(2025, 2), 3.0);
		rates.put(Month.create(2025, 3), 100.0); // after the month asked for

		// With April as the start, only 1.0, 2.0 and 3.0 fall in range: (1+2+3)/3 = 2.0.
		assertEquals(2.0, AverageAndYearToDateRateCalculator.calculateYearToDateRate(averages(rates), Month.create(2025, 2), 4, false), 1e-9);
		// Inverted, the rates are 1, 0.5 and 1/3; their mean, about 0.611, inverted back gives
		// about 1.636.
		assertEquals(1.0 / ((1.0 + 0.5 + 1.0 / 3.0) / 3.0),
				AverageAndYearToDateRateCalculator.calculateYearToDateRate(averages(rates), Month.create(2025, 2), 4, true), 1e-9);
		assertEquals(1.0, AverageAndYearToDateRateCalculator.calculateYearToDateRate(averages(Map.of()), Month.create(2025, 2), 4, false), 1e-9);
	}

	@Test
	void averageRateTakesLastMonthsAndThisMonthsEndRateOverTheYearsTurn() {
		Map<Month, Double> ends = Map.of(Month.create(2024, 12), 1.10, Month.create(2025, 1), 1.20);
		EndRateProvider provider = new EndRateProvider() {
			public boolean hasEndRate(Month month) {
				return ends.containsKey(month);
			}

			public double getEndRate(Month month) {
				return ends.get(month);
			}
		};

		// (1.10 + 1.20) / 2 = 1.15 across December and January.
		assertEquals(1.15, AverageAndYearToDateRateCalculator.calculateAverageRate(provider, Month.create(2025, 1), false), 1e-9);
		// February has no end rate, so January's 1.20 is expected alone.
		assertEquals(1.20, AverageAndYearToDateRateCalculator.calculateAverageRate(provider, Month.create(2025, 2), false), 1e-9);
	}
}

package com.calnolio.lisa.time;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversions between the time periods here and the data values of ln.base_data.time.
 */
public final class LisaTimeUtil {

	private LisaTimeUtil() {
	}

	/** null gives Date.NIL. */
	@NotNull
	public static Date toDate(@Nullable Day day) {
		return day == null ? Date.NIL : Date.valueOf(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth());
	}

	/** The days of the interval; null for null and NIL. */
	@Nullable
	public static DayRange toDayRange(@Nullable ln.base_data.time.interval.DateInterval interval) {
		if (interval == null || interval.isNIL()) {
			return null;
		}
		return new DayRange(dateToLisaDay(interval.getFirstDay()), dateToLisaDay(interval.getLastDay()));
	}

	/** null and Date.NIL give null. */
	@Contract("null -> null")
	@Nullable
	public static Day dateToLisaDay(@Nullable Date date) {
		return date == null || date.isNIL() ? null : new Day(date.getYear(), date.getMonth(), date.getDay());
	}

	/**
	 * The months from the start of the financial year that holds the period's last month up to
	 * that month.
	 *
	 * @param ytdStart first month (1-12) of the financial year; 0 for the current value, which
	 *                 keeps the period's own months
	 */
	@NotNull
	public static MonthRange getYTDPeriod(int ytdStart, @NotNull Period period) {
		Month last = period.getLastMonth();
		if (ytdStart < 1) {
			return new MonthRange(period.getFirstMonth(), last);
		}
		Month first = last.createMonth(-Math.floorMod(last.getMonthOfYear() - ytdStart, 12));
		return new MonthRange(first, last);
	}

	/**
	 * The months from the start of the financial year holding the month up to the month, e.g.
	 * 2024-04 to 2024-06 for June 2024 and a financial year starting in April.
	 *
	 * @param firstMonthOfFinancialYear first month (1-12) of the financial year
	 */
	@NotNull
	public static MonthRange calcFinancialYearToDateRange(@NotNull Month month, int firstMonthOfFinancialYear) {
		return getYTDPeriod(firstMonthOfFinancialYear, month);
	}

	/**
	 * The day of a public holiday in the given year; the codes are described at HolidayCalculator
	 * (offsets from Easter Sunday, fixed dates from 10001 on, and a few rule-based days).
	 *
	 * @throws IllegalArgumentException for an unknown code
	 */
	@NotNull
	public static Day calcHoliday(int year, int holidayCode) {
		return HolidayCalculator.calcHoliday(year, holidayCode);
	}

	/** The months of the interval; null for NIL. */
	@Nullable
	public static MonthRange toMonthRange(@NotNull ln.base_data.time.interval.MonthInterval interval) {
		return LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(interval);
	}
}

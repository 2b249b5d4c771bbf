package com.calnolio.lisa.time;

import ln.base_data.time.interval.MonthInterval;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversions between the time periods here and the month and date values of
 * ln.base_data.time, and decoding of the older day encoding.
 */
public final class LisaTimeLegacyUtil {

	private LisaTimeLegacyUtil() {
	}

	/** NIL gives null. */
	@Nullable
	public static Month dataMonthToLisaMonth(@NotNull ln.base_data.time.point.Month month) {
		return month.isNIL() ? null : new Month(month.getYear(), month.getMonth());
	}

	/** null gives NIL. */
	@NotNull
	public static ln.base_data.time.point.Month lisaMonthToDataMonth(@Nullable Month month) {
		return month == null ? ln.base_data.time.point.Month.NIL
				: ln.base_data.time.point.Month.valueOf(month.getYear(), month.getMonthOfYear());
	}

	/** null gives NIL. */
	@NotNull
	public static MonthInterval lisaMonthRangeToMonthInterval(@Nullable MonthRange range) {
		return range == null ? MonthInterval.NIL
				: MonthInterval.valueOf(lisaMonthToDataMonth(range.getFirstMonth()), lisaMonthToDataMonth(range.getLastMonth()));
	}

	/** NIL gives null. */
	@Nullable
	public static MonthRange dataMonthIntervalToLisaMonthRange(@NotNull MonthInterval interval) {
		if (interval.isNIL()) {
			return null;
		}
		return new MonthRange(dataMonthToLisaMonth(interval.getStart()), dataMonthToLisaMonth(interval.getEnd()));
	}

	/**
	 * Decodes a day stored in the older form, the number yyyymmdd (20240131 is 31 January
	 * 2024). null gives Date.NIL.
	 */
	@NotNull
	public static Date decodeDayToDate(@Nullable Integer encodedDay) {
		if (encodedDay == null) {
			return Date.NIL;
		}
		int v = encodedDay;
		return LisaTimeUtil.toDate(new Day(v / 10000, v / 100 % 100, v % 100));
	}

	/**
	 * Decodes a day range stored in the older form: two days as in decodeDayToDate joined by "-"
	 * ("20240101-20240131", also with the prefix "DR"), or one day. Empty text gives NIL.
	 */
	@NotNull
	public static ln.base_data.time.interval.DateInterval decodeDayRangeToDateInterval(@NotNull String encodedDayRange) {
		String range = encodedDayRange.trim();
		if (range.startsWith("DR")) {
			range = range.substring(2);
		}
		if (range.isEmpty()) {
			return ln.base_data.time.interval.DateInterval.NIL;
		}
		String[] days = range.split("-");
		if (days.length > 2) {
			throw new IllegalArgumentException("not a day range: " + encodedDayRange);
		}
		Date first = decodeDayToDate(days[0]);
		return ln.base_data.time.interval.DateInterval.valueOf(first, days.length == 1 ? first : decodeDayToDate(days[1]));
	}

	/** The months from the month of the first period to that of the last, both included; closing periods count as December. */
	@NotNull
	public static java.util.List<Month> calcMonthsBetweenPeriods(@NotNull ln.base_data.time.financial.PostingPeriod first,
			@NotNull ln.base_data.time.financial.PostingPeriod last) {
		java.util.List<Month> months = new java.util.ArrayList<>();
		Month end = Month.create(last.getYear(), last.getMonthOfYear());
		for (Month month = Month.create(first.getYear(), first.getMonthOfYear()); !month.after(end); month = month.createMonth(1)) {
			months.add(month);
		}
		return months;
	}

	/** Like decodeDayToDate(Integer), for the number as text; null or empty gives Date.NIL. */
	@NotNull
	public static Date decodeDayToDate(@Nullable String encodedDay) {
		if (encodedDay == null || encodedDay.trim().isEmpty()) {
			return Date.NIL;
		}
		return decodeDayToDate(Integer.valueOf(encodedDay.trim()));
	}
}

package com.calnolio.lisa.time;

import org.jetbrains.annotations.NotNull;

/**
 * Creates periods, also from the strings made by Period.makePersistent.
 */
public final class PeriodFactory {

	private PeriodFactory() {
	}

	@NotNull
	public static MonthRange createMonthRange(@NotNull Month first, @NotNull Month last) {
		return new MonthRange(first, last);
	}

	/** The financial year that starts in the given year (January to December for the calendar year). */
	@NotNull
	public static MonthRange createYear(int year, @NotNull DeviantYear deviantYear) {
		Month first = new Month(year, deviantYear.getFirstMonth());
		return new MonthRange(first, first.createMonth(11), deviantYear.getYearPeriodicity());
	}

	/** Quarter 1 to 4 of the financial year that starts in the given year. */
	@NotNull
	public static MonthRange createQuarter(int year, int quarter, @NotNull DeviantYear deviantYear) {
		if (quarter < 1 || quarter > 4) {
			throw new IllegalArgumentException("not a quarter: " + quarter);
		}
		Month first = new Month(year, deviantYear.getFirstMonth()).createMonth(3 * (quarter - 1));
		return new MonthRange(first, first.createMonth(2), deviantYear.getPeriodicity(Periodicity.QUARTER));
	}

	@NotNull
	public static DayRange createDayRange(@NotNull Day first, @NotNull Day last) {
		return new DayRange(first, last);
	}

	/**
	 * Reverses Period.makePersistent: "D20240131" (day), "M202401" (month),
	 * "MR202401-202412" (month range), "DR20240101-20240131" (day range).
	 *
	 * @throws IllegalArgumentException for any other string
	 */
	@NotNull
	public static Period createPeriod(@NotNull String persistent) {
		try {
			if (persistent.startsWith("MR")) {
				String[] parts = persistent.substring(2).split("-");
				return new MonthRange(parseMonth(parts[0]), parseMonth(parts[1]));
			} else if (persistent.startsWith("DR")) {
				String[] parts = persistent.substring(2).split("-");
				return new DayRange(parseDay(parts[0]), parseDay(parts[1]));
			} else if (persistent.startsWith("M")) {
				return parseMonth(persistent.substring(1));
			} else if (persistent.startsWith("D")) {
				return parseDay(persistent.substring(1));
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("not a persistent period: " + persistent, e);
		}
		throw new IllegalArgumentException("not a persistent period: " + persistent);
	}

	/** "yyyyMM" */
	@NotNull
	static Month parseMonth(@NotNull String s) {
		if (s.length() != 6) {
			throw new IllegalArgumentException("not a month: " + s);
		}
		return new Month(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4)));
	}

	/** "yyyyMMdd" */
	@NotNull
	static Day parseDay(@NotNull String s) {
		if (s.length() != 8) {
			throw new IllegalArgumentException("not a day: " + s);
		}
		return new Day(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)), Integer.parseInt(s.substring(6)));
	}
}

/*
 * Holds a calendar day as three ints, checked against the JDK's LocalDate when made through of;
 * ordering goes by year, then month, then day, and equality follows that ordering. Shifting by
 * days goes through the JDK type and back.
 */
package com.calnolio.base.time;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A day of the calendar (year, month 1-12, day of month), without time zone.
 */
public final class LocalDate implements Comparable<LocalDate>, Serializable {

	private static final long serialVersionUID = 1L;

	private final int year;
	private final int month;
	private final int day;

	private LocalDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/**
	 * @throws java.time.DateTimeException when there is no such day
	 */
	@NotNull
	public static LocalDate of(int year, int month, int day) {
		// Called only for its check, with its result dropped: the JDK rejects, for example,
		// 2021-02-29 with a DateTimeException.
		java.time.LocalDate.of(year, month, day);
		return new LocalDate(year, month, day);
	}

	public int year() {
		return year;
	}

	public int month() {
		return month;
	}

	public int day() {
		return day;
	}

	@NotNull
	public MonthOfYear monthOfYear() {
		return MonthOfYear.of(year, month);
	}

	@NotNull
	public LocalDate plusDays(long days) {
		// The JDK handles month and year rollover, e.g. 2020-12-31 plus 1 gives 2021-01-01.
		java.time.LocalDate moved = java.time.LocalDate.of(year, month, day).plusDays(days);
		return new LocalDate(moved.getYear(), moved.getMonthValue(), moved.getDayOfMonth());
	}

	@Override
	public int compareTo(@NotNull LocalDate other) {
		if (year != other.year) {
			return Integer.compare(year, other.year);
		}
		return month != other.month ? Integer.compare(month, other.month) : Integer.compare(day, other.day);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LocalDate && compareTo((LocalDate) o) == 0;
	}

	@Override
	public int hashCode() {
		// Equal dates give equal values; e.g. 2020-03-05 gives (24240 + 3) * 31 + 5 = 751538.
		return (year * 12 + month) * 31 + day;
	}

	@Override
	public String toString() {
		// Zero-padded, e.g. 2020-03-05; a year above 9999 prints with more digits.
		return String.format("%04d-%02d-%02d", year, month, day);
	}
}

/*
 * One calendar day kept as year, month and day numbers, checked when it is built. Date arithmetic
 * goes through LocalDate; comparison, equality and hashing use the three numbers. As a period it
 * is its own first and last day and its only sub-period, so AbstractPeriod's joins and
 * intersections take it like any range. Its name reads dd.MM.yyyy and its persistent form is "D"
 * plus yyyyMMdd.
 */
package com.calnolio.lisa.time;

import java.time.LocalDate;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * One calendar day.
 */
public final class Day extends AbstractPeriod implements SinglePeriod {

	private static final long serialVersionUID = 1L;

	private final int year;
	private final int month;
	private final int day;

	/**
	 * @throws java.time.DateTimeException if the date does not exist
	 */
	public Day(int year, int monthOfYear, int dayOfMonth) {
		// The LocalDate is built only for its check: it throws for dates such as 30 February, so
		// no Day holds a date that does not exist.
		LocalDate.of(year, monthOfYear, dayOfMonth);
		this.year = year;
		this.month = monthOfYear;
		this.day = dayOfMonth;
	}

	@NotNull
	public static Day create(int year, int monthOfYear, int dayOfMonth) {
		return new Day(year, monthOfYear, dayOfMonth);
	}

	@NotNull
	static Day of(@NotNull LocalDate date) {
		return new Day(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
	}

	@NotNull
	public LocalDate toLocalDate() {
		return LocalDate.of(year, month, day);
	}

	/** The start of the day in the default time zone. */
	@NotNull
	public java.util.Date getDate() {
		return java.util.Date.from(toLocalDate().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
	}

	/** The day of the week as in java.util.Calendar: Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
	public int getDayInWeek() {
		// DayOfWeek numbers Monday 1 to Sunday 7; the modulo and +1 turn Sunday 7 into 1, Monday 1
		// into 2 and Saturday 6 into 7.
		return toLocalDate().getDayOfWeek().getValue() % 7 + 1;
	}

	public int getYear() {
		return year;
	}

	public int getMonthOfYear() {
		return month;
	}

	public int getDayOfMonth() {
		return day;
	}

	/** The day as a JDBC date literal, e.g. {d '2024-01-31'}, which every JDBC driver reads. */
	@NotNull
	public String getJDBCDate() {
		return String.format("{d '%04d-%02d-%02d'}", year, month, day);
	}

	@NotNull
	public Month toMonth() {
		return new Month(year, month);
	}

	/** The day the given number of days later (earlier if negative). */
	@NotNull
	public Day createDay(int offset) {
		return of(toLocalDate().plusDays(offset));
	}

	/** Days from other to this one. */
	public int subtract(@NotNull Day other) {
		// Positive when this day is later: 01.03.2024 minus 28.02.2024 gives 2, since 2024 is a
		// leap year.
		return (int) (toLocalDate().toEpochDay() - other.toLocalDate().toEpochDay());
	}

	public boolean before(@NotNull Day other) {
		return compareDays(other) < 0;
	}

	public boolean after(@NotNull Day other) {
		return compareDays(other) > 0;
	}

	int compareDays(@NotNull Day other) {
		// Comparing year, then month, then day gives calendar order, because each field is a plain
		// number.
		if (year != other.year) {
			return Integer.compare(year, other.year);
		}
		if (month != other.month) {
			return Integer.compare(month, other.month);
		}
		return Integer.compare(day, other.day);
	}

	@NotNull
	@Override
	public Day getFirstDay() {
		return this;
	}

	@NotNull
	@Override
	public Day getLastDay() {
		return this;
	}

	@Override
	public int getPeriodCount() {
		return 1;
	}

	@NotNull
	@Override
	public SinglePeriod getPeriodAt(int index) {
		if (index != 0) {
			throw new IndexOutOfBoundsException("index " + index);
		}
		return this;
	}

	@NotNull
	@Override
	public Periodicity getPeriodicity() {
		return Periodicity.DAY_PERIODICITY;
	}

	@NotNull
	public Data toData() {
		return Text.safeValueOf(getName());
	}

	@NotNull
	@Override
	public String getName() {
		return String.format("%02d.%02d.%04d", day, month, year);
	}

	@NotNull
	@Override
	public String getShortName() {
		return getName();
	}

	@NotNull
	@Override
	public String makePersistent() {
		// Zero padding keeps the width fixed, so 5 March 2024 gives D20240305; DayRange strips the
		// leading "D" to build its own form.
		return String.format("D%04d%02d%02d", year, month, day);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Day)) {
			return false;
		}
		Day d = (Day) o;
		return year == d.year && month == d.month && day == d.day;
	}

	@Override
	public int hashCode() {
		return (year * 12 + month) * 31 + day;
	}
}

/*
 * Holds a year and month, range-checked on the month but not the year; plus moves through the
 * JDK's YearMonth so month arithmetic rolls over years, and next, previous and minus all reduce to
 * plus. Comparison orders by year, then by month, and isBefore and isAfter read off that
 * comparison.
 */
package com.calnolio.base.time;

import com.calnolio.base.scotty.BeamInfo;
import java.io.Serializable;
import java.time.YearMonth;

import org.jetbrains.annotations.NotNull;

/**
 * A month of a year, e.g. March 2020.
 */
public final class MonthOfYear implements Period<MonthOfYear>, Serializable {

	private static final long serialVersionUID = 1L;

	public static final BeamInfo<MonthOfYear> BEAM_INFO = BeamInfo.of(MonthOfYear.class, 1, 4);

	private final int year;
	private final int month;

	private MonthOfYear(int year, int month) {
		this.year = year;
		this.month = month;
	}

	/**
	 * @param month 1 (January) to 12
	 * @throws IllegalArgumentException if the month is out of range
	 */
	@NotNull
	public static MonthOfYear of(int year, int month) {
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("no month: " + month);
		}
		return new MonthOfYear(year, month);
	}

	public int year() {
		return year;
	}

	/** 1 (January) to 12. */
	public int month() {
		return month;
	}

	/** The month the given number of months later (negative: earlier), across years. */
	@NotNull
	public MonthOfYear plus(int months) {
		// E.g. 2020-11 plus 3 gives 2021-02, and 2020-01 plus -1 gives 2019-12.
		YearMonth moved = YearMonth.of(year, month).plusMonths(months);
		return new MonthOfYear(moved.getYear(), moved.getMonthValue());
	}

	@NotNull
	public MonthOfYear minus(int months) {
		return plus(-months);
	}

	@NotNull
	public MonthOfYear next() {
		return plus(1);
	}

	@NotNull
	public MonthOfYear previous() {
		return plus(-1);
	}

	public boolean isBefore(@NotNull MonthOfYear other) {
		return compareTo(other) < 0;
	}

	public boolean isAfter(@NotNull MonthOfYear other) {
		return compareTo(other) > 0;
	}

	@Override
	public int compareTo(@NotNull MonthOfYear other) {
		return year != other.year ? Integer.compare(year, other.year) : Integer.compare(month, other.month);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MonthOfYear && ((MonthOfYear) o).year == year && ((MonthOfYear) o).month == month;
	}

	@Override
	public int hashCode() {
		// Year times twelve plus month, e.g. 2020-03 gives 24243; consecutive months get
		// consecutive values, so 2020-12 gives 24252 and 2021-01 gives 24253.
		return year * 12 + month;
	}

	@Override
	public String toString() {
		// E.g. March 2020 prints as 2020-03.
		return String.format("%04d-%02d", year, month);
	}
}

package com.calnolio.base.time;

import java.io.Serializable;
import java.time.Month;

import org.jetbrains.annotations.NotNull;

/**
 * A month of the calendar without a year (January to December), e.g. the first month of a
 * fiscal year.
 */
public final class CalendarMonth implements Comparable<CalendarMonth>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final CalendarMonth[] MONTHS = new CalendarMonth[12];

	static {
		for (int i = 0; i < 12; i++) {
			MONTHS[i] = new CalendarMonth(i + 1);
		}
	}

	private final int month;

	private CalendarMonth(int month) {
		this.month = month;
	}

	/**
	 * The month with the given number (1 = January, 12 = December).
	 */
	@NotNull
	public static CalendarMonth of(int month) {
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("no month: " + month);
		}
		return MONTHS[month - 1];
	}

	/**
	 * The number of the month (1 = January, 12 = December).
	 */
	public int month() {
		return month;
	}

	@NotNull
	public Month toJdkMonth() {
		return Month.of(month);
	}

	@Override
	public int compareTo(@NotNull CalendarMonth o) {
		return Integer.compare(month, o.month);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CalendarMonth other && month == other.month;
	}

	@Override
	public int hashCode() {
		return month;
	}

	private Object readResolve() {
		return of(month);
	}

	@Override
	public String toString() {
		return toJdkMonth().toString();
	}
}

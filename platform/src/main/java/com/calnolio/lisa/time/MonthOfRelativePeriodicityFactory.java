package com.calnolio.lisa.time;

import org.jetbrains.annotations.NotNull;

/**
 * Creates relative dates that name a month of a period (quarter, trimester, semester, year).
 */
public final class MonthOfRelativePeriodicityFactory {

	public static final byte CALENDAR_QUARTER = 1;
	public static final byte FINANCIAL_QUARTER = 2;
	public static final byte CALENDAR_TRIMESTER = 3;
	public static final byte FINANCIAL_TRIMESTER = 4;
	public static final byte CALENDAR_SEMESTER = 5;
	public static final byte FINANCIAL_SEMESTER = 6;
	public static final byte CALENDAR_YEAR = 7;
	public static final byte FINANCIAL_YEAR = 8;

	static final String PERSISTENT_PREFIX = "MRP:";

	private MonthOfRelativePeriodicityFactory() {
	}

	/**
	 * @param type          one of the constants above
	 * @param periodOffset  periods from the one holding the reference day
	 * @param monthOfPeriod 1 for the period's first month
	 */
	@NotNull
	public static RelativeDate create(byte type, int periodOffset, int monthOfPeriod) {
		return new MonthOfRelativePeriodicity(type, periodOffset, monthOfPeriod);
	}

	/**
	 * Reverses RelativeDate.makePersistent; a plain number is read as a relative month.
	 *
	 * @throws IllegalArgumentException if the string is neither
	 */
	@NotNull
	public static RelativeDate create(@NotNull String persistent) {
		String s = persistent.trim();
		try {
			if (s.startsWith(PERSISTENT_PREFIX)) {
				String[] parts = s.substring(PERSISTENT_PREFIX.length()).split(":");
				return create(Byte.parseByte(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			}
			if (s.startsWith(RelativeMonth.PERSISTENT_PREFIX)) {
				return new RelativeMonth(s.substring(RelativeMonth.PERSISTENT_PREFIX.length()));
			}
			return new RelativeMonth(s);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("not a relative date: " + persistent, e);
		}
	}
}

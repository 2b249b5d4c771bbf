package com.calnolio.lisa.time;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A financial year that starts with a given month; the calendar year starts with January.
 */
public final class DeviantYear implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final DeviantYear[] YEARS = new DeviantYear[12];

	static {
		for (int i = 0; i < 12; i++) {
			YEARS[i] = new DeviantYear(i + 1);
		}
	}

	public static final DeviantYear calendarYear = YEARS[0];

	private final int firstMonth;
	private final Periodicity quarter;
	private final Periodicity trimester;
	private final Periodicity semester;
	private final Periodicity year;

	private DeviantYear(int firstMonth) {
		this.firstMonth = firstMonth;
		this.quarter = new Periodicity(Periodicity.QUARTER, firstMonth);
		this.trimester = new Periodicity(Periodicity.TRIMESTER, firstMonth);
		this.semester = new Periodicity(Periodicity.SEMESTER, firstMonth);
		this.year = new Periodicity(Periodicity.YEAR, firstMonth);
	}

	/**
	 * @param firstMonth the first month of the financial year, 1 (January) to 12
	 */
	@NotNull
	public static DeviantYear getDeviantYear(int firstMonth) {
		if (firstMonth < 1 || firstMonth > 12) {
			throw new IllegalArgumentException("first month of year out of range: " + firstMonth);
		}
		return YEARS[firstMonth - 1];
	}

	/** 1 (January) to 12. */
	public int getFirstMonth() {
		return firstMonth;
	}

	/** All financial years, starting in January to December. */
	@NotNull
	public static java.util.List<DeviantYear> createDeviantYearList() {
		return java.util.List.of(YEARS);
	}

	/** The month of the calendar year this financial year starts with (4 for April), as its callers read it. */
	public int getFirstMonthOfCalenderYear() {
		return firstMonth;
	}

	@NotNull
	public Periodicity getMonthPeriodicity() {
		return Periodicity.MONTH_PERIODICITY;
	}

	/** The periodicity of the type (Periodicity.MONTH to YEAR) in this financial year. */
	@NotNull
	public Periodicity getPeriodicity(byte type) {
		switch (type) {
		case Periodicity.MONTH:
			return Periodicity.MONTH_PERIODICITY;
		case Periodicity.QUARTER:
			return quarter;
		case Periodicity.TRIMESTER:
			return trimester;
		case Periodicity.SEMESTER:
			return semester;
		case Periodicity.YEAR:
			return year;
		default:
			throw new IllegalArgumentException("no periodicity of a financial year: " + type);
		}
	}

	@NotNull
	public Periodicity getQuarterPeriodicity() {
		return quarter;
	}

	@NotNull
	public Periodicity getTrimesterPeriodicity() {
		return trimester;
	}

	@NotNull
	public Periodicity getSemesterPeriodicity() {
		return semester;
	}

	@NotNull
	public Periodicity getYearPeriodicity() {
		return year;
	}

	private Object readResolve() {
		return getDeviantYear(firstMonth);
	}

	/** The first month's name, e.g. "April", as a list of financial years shows it. */
	@Override
	public String toString() {
		return java.time.Month.of(firstMonth).getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.GERMAN);
	}
}

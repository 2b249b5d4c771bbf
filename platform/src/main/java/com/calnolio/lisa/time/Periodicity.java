package com.calnolio.lisa.time;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A way of cutting time into periods: days, months, or blocks of 3, 4, 6 or 12 months that
 * start with the first month of a (possibly deviant) financial year.
 */
public final class Periodicity implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final byte DAY = 1;
	public static final byte MONTH = 2;
	public static final byte QUARTER = 3;
	public static final byte TRIMESTER = 4;
	public static final byte SEMESTER = 5;
	public static final byte YEAR = 6;

	static final Periodicity DAY_PERIODICITY = new Periodicity(DAY, 1);
	static final Periodicity MONTH_PERIODICITY = new Periodicity(MONTH, 1);

	private final byte type;
	/** First month (1-12) of the financial year the blocks are aligned to. */
	private final int firstMonthOfYear;

	Periodicity(byte type, int firstMonthOfYear) {
		this.type = type;
		this.firstMonthOfYear = firstMonthOfYear;
	}

	/** The periodicity of the type (MONTH to YEAR) in the financial year. */
	public Periodicity(@NotNull DeviantYear deviantYear, byte type) {
		this(checkType(type), type == MONTH ? 1 : deviantYear.getFirstMonth());
	}

	/**
	 * Reads the form written by makePersistent: the type digit followed by the first month of
	 * the financial year (e.g. "34": quarters of a year starting in April).
	 */
	public Periodicity(@NotNull String persistent) {
		this(checkPersistentType(persistent), Integer.parseInt(persistent.substring(1)));
	}

	private static byte checkPersistentType(String persistent) {
		byte type = Byte.parseByte(persistent.substring(0, 1));
		if (type < DAY || type > YEAR) {
			throw new IllegalArgumentException("no periodicity: " + persistent);
		}
		return type;
	}

	/** The type digit followed by the first month of the financial year, e.g. "21" for months. */
	@NotNull
	public String makePersistent() {
		return Byte.toString(type) + firstMonthOfYear;
	}

	private static byte checkType(byte type) {
		if (type < MONTH || type > YEAR) {
			throw new IllegalArgumentException("no periodicity of a financial year: " + type);
		}
		return type;
	}

	/** One of DAY, MONTH, QUARTER, TRIMESTER, SEMESTER, YEAR. */
	public byte getType() {
		return type;
	}

	@NotNull
	public DeviantYear getDeviantYear() {
		return DeviantYear.getDeviantYear(firstMonthOfYear);
	}

	/** Months per period; 0 for days. */
	public int getMonthCount() {
		switch (type) {
			case DAY:
				return 0;
			case MONTH:
				return 1;
			case QUARTER:
				return 3;
			case TRIMESTER:
				return 4;
			case SEMESTER:
				return 6;
			case YEAR:
				return 12;
			default:
				throw new IllegalStateException("unknown periodicity type " + type);
		}
	}

	/** Whether this periodicity's periods are longer than the other's. */
	public boolean isCoarserThan(@NotNull Periodicity other) {
		return getMonthCount() > other.getMonthCount();
	}

	/** The first month of the period of this periodicity that holds the month. */
	@NotNull
	private Month startOf(@NotNull Month month) {
		int count = getMonthCount();
		int offset = Math.floorMod(month.getMonthOfYear() - firstMonthOfYear, count);
		return month.createMonth(-offset);
	}

	/**
	 * The period of this periodicity that holds the given period's first day, or, where the
	 * given period reaches over several, the range of whole periods covering it.
	 */
	@NotNull
	public Period convertPeriod(@NotNull Period period) {
		if (type == DAY) {
			return period.getPeriodCount() == 1 && period instanceof Day ? period : period.toDayRange();
		}
		if (type == MONTH && period.getMonthCount() == 1) {
			return period.getFirstMonth();
		}
		return convertPeriod(period.toMonthRange());
	}

	/** The period of this periodicity that the month interval converts to (see convertPeriod(MonthRange)). */
	@NotNull
	public MonthRange convertPeriod(@NotNull ln.base_data.time.interval.MonthInterval interval) {
		return convertPeriod(LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(interval));
	}

	/**
	 * The range of whole periods of this periodicity covering the range; no range (a period chooser's selection before
	 * one is chosen) converts to none.
	 */
	@Contract("null -> null; !null -> !null")
	public MonthRange convertPeriod(@Nullable MonthRange range) {
		if (range == null) {
			return null;
		}
		if (type == DAY) {
			throw new IllegalStateException("a month range has no day periodicity");
		}
		if (type == MONTH && range instanceof Month) {
			// a month is its own month period
			return range;
		}
		Month first = startOf(range.getFirstMonth());
		Month last = startOf(range.getLastMonth()).createMonth(getMonthCount() - 1);
		return new MonthRange(first, last, type != MONTH ? this : null);
	}

	/** The range of whole periods of this periodicity from the first day of one period to the last day of the other. */
	@NotNull
	public Period convertPeriodRange(@NotNull Period from, @NotNull Period to) {
		return convertPeriodRange(from.getFirstDay(), to.getLastDay());
	}

	/** The range of whole periods of this periodicity covering both days. */
	@NotNull
	public Period convertPeriodRange(@NotNull Day from, @NotNull Day to) {
		if (type == DAY) {
			return new DayRange(from, to);
		}
		return convertPeriod(new MonthRange(from.toMonth(), to.toMonth()));
	}

	/** Name of a single period of this periodicity, e.g. "Q2 2024" or "2024/2025". */
	@NotNull
	String getPeriodName(@NotNull MonthRange range) {
		Month first = range.getFirstMonth();
		// A financial year is named after the calendar year its first month falls in.
		int yearStartYear = first.getMonthOfYear() >= firstMonthOfYear ? first.getYear() : first.getYear() - 1;
		String year = firstMonthOfYear == 1 ? String.valueOf(yearStartYear) : yearStartYear + "/" + (yearStartYear + 1);
		int number = Math.floorMod(first.getMonthOfYear() - firstMonthOfYear, 12) / getMonthCount() + 1;
		switch (type) {
			case QUARTER:
				return "Q" + number + " " + year;
			case TRIMESTER:
				return "T" + number + " " + year;
			case SEMESTER:
				return "S" + number + " " + year;
			case YEAR:
				return year;
			default:
				return range.getFirstMonth().getShortName() + " - " + range.getLastMonth().getShortName();
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Periodicity && ((Periodicity) o).type == type && ((Periodicity) o).firstMonthOfYear == firstMonthOfYear;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, firstMonthOfYear);
	}

	@Override
	public String toString() {
		return "Periodicity[type=" + type + ", firstMonthOfYear=" + firstMonthOfYear + "]";
	}
}

/*
 * Picks the n-th month of a quarter, trimester, semester or year some whole periods away from the
 * one holding a reference day, and returns the same day in that month. The type byte holds both
 * the period length and whether it is calendar (odd) or financial (even). calcRelativeDay finds
 * the enclosing period through a periodicity of the deviant or calendar year, then steps whole
 * periods and months from its first month. makePersistent writes "MRP:type:offset:month".
 */
package com.calnolio.lisa.time;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The n-th month of a quarter, trimester, semester or year that lies a number of such periods
 * from the one holding the reference day. Calendar periods start in January; financial ones
 * with the first month of the financial year.
 */
public final class MonthOfRelativePeriodicity extends RelativeDate {

	private static final long serialVersionUID = 1L;

	private final byte type;
	private final int periodOffset;
	private final int monthOfPeriod;

	MonthOfRelativePeriodicity(byte type, int periodOffset, int monthOfPeriod) {
		// Relies on the type constants running without gaps from 1 to 8.
		if (type < MonthOfRelativePeriodicityFactory.CALENDAR_QUARTER || type > MonthOfRelativePeriodicityFactory.FINANCIAL_YEAR) {
			throw new IllegalArgumentException("unknown type " + type);
		}
		this.type = type;
		this.periodOffset = periodOffset;
		this.monthOfPeriod = monthOfPeriod;
		// Checked only after type is set, because getMonthsPerPeriod reads it.
		if (monthOfPeriod < 1 || monthOfPeriod > getMonthsPerPeriod()) {
			throw new IllegalArgumentException("month " + monthOfPeriod + " out of range for type " + type);
		}
	}

	public byte getType() {
		return type;
	}

	public int getPeriodOffset() {
		return periodOffset;
	}

	/** 1 is the first month of the period. */
	public int getMonthOfPeriod() {
		return monthOfPeriod;
	}

	/** Odd types are calendar periods, even ones financial. */
	public boolean isFinancial() {
		return type % 2 == 0;
	}

	public int getMonthsPerPeriod() {
		// (type + 1) / 2 maps types 1-2 to 1 (3 months), 3-4 to 2 (4), 5-6 to 3 (6) and 7-8 to 4
		// (12).
		switch ((type + 1) / 2) {
			case 1:
				return 3;
			case 2:
				return 4;
			case 3:
				return 6;
			default:
				return 12;
		}
	}

	@NotNull
	private Periodicity getPeriodicity(@NotNull DeviantYear deviantYear) {
		// Calendar types ignore the given year, so their periods start in January.
		DeviantYear year = isFinancial() ? deviantYear : DeviantYear.calendarYear;
		switch (getMonthsPerPeriod()) {
			case 3:
				return year.getQuarterPeriodicity();
			case 4:
				return year.getTrimesterPeriodicity();
			case 6:
				return year.getSemesterPeriodicity();
			default:
				return year.getYearPeriodicity();
		}
	}

	@NotNull
	@Override
	public Day calcRelativeDay(@NotNull Day reference, @NotNull DeviantYear deviantYear) {
		MonthRange period = getPeriodicity(deviantYear).convertPeriod(reference.toMonth().toMonthRange());
		// E.g. calendar quarter, offset 1, month 2, reference in May 2024: the quarter starts in
		// April, and 1 * 3 + 2 - 1 = 4 months later is August 2024.
		Month target = period.getFirstMonth().createMonth(periodOffset * getMonthsPerPeriod() + monthOfPeriod - 1);
		return sameDayIn(reference, target);
	}

	@Override
	public int getOffsetMonthes() {
		return periodOffset * getMonthsPerPeriod();
	}

	@NotNull
	@Override
	public String makePersistent() {
		return MonthOfRelativePeriodicityFactory.PERSISTENT_PREFIX + type + ":" + periodOffset + ":" + monthOfPeriod;
	}

	@NotNull
	@Override
	public String toDisplayFormat() {
		String[] names = {"Quartal", "Trimester", "Semester", "Jahr"};
		// (type - 1) / 2 gives the name index 0 to 3.
		String name = names[(type - 1) / 2] + (isFinancial() ? " im Wirtschaftsjahr" : "");
		String offset = periodOffset == 0 ? "" : " (" + (periodOffset > 0 ? "+" : "") + periodOffset + ")";
		return monthOfPeriod + ". Monat im " + name + offset;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MonthOfRelativePeriodicity)) {
			return false;
		}
		MonthOfRelativePeriodicity m = (MonthOfRelativePeriodicity) o;
		return m.type == type && m.periodOffset == periodOffset && m.monthOfPeriod == monthOfPeriod;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, periodOffset, monthOfPeriod);
	}
}

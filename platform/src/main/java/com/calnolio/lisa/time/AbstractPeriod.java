/*
 * Builds months, ranges, join, intersection, overlap, containment and ordering of a period from
 * getFirstDay, getLastDay, getPeriodAt and getPeriodCount alone. A join or intersection stays a
 * MonthRange only when both sides report isMonthBased; otherwise it becomes a DayRange. The toYear
 * family converts the period's month range with the matching periodicity of a DeviantYear.
 */
package com.calnolio.lisa.time;

import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What all periods share, worked out from their first and last day.
 */
public abstract class AbstractPeriod implements Period {

	private static final long serialVersionUID = 1L;

	/** Month-based periods (months and month ranges) join and intersect to month ranges. */
	boolean isMonthBased() {
		return false;
	}

	@NotNull
	@Override
	public Month getFirstMonth() {
		return getFirstDay().toMonth();
	}

	@NotNull
	@Override
	public Month getLastMonth() {
		return getLastDay().toMonth();
	}

	@Override
	public int getMonthCount() {
		// The +1 counts both end months.
		return getLastMonth().subtract(getFirstMonth()) + 1;
	}

	@NotNull
	@Override
	public Period getFirstPeriod() {
		return getPeriodAt(0);
	}

	@NotNull
	@Override
	public Period getLastPeriod() {
		// A single Day has one period, so this asks for getPeriodAt(0).
		return getPeriodAt(getPeriodCount() - 1);
	}

	@NotNull
	@Override
	public DayRange toDayRange() {
		return new DayRange(getFirstDay(), getLastDay());
	}

	@NotNull
	@Override
	public MonthRange toMonthRange() {
		return new MonthRange(getFirstMonth(), getLastMonth());
	}

	@NotNull
	@Override
	public Period getJoin(@NotNull Period other) {
		// The mixed case spans any gap between the two periods: 01.01.2024 - 05.01.2024 joined
		// with 10.01.2024 - 12.01.2024 gives 01.01.2024 - 12.01.2024.
		if (isMonthBased() && other instanceof AbstractPeriod && ((AbstractPeriod) other).isMonthBased()) {
			return new MonthRange(Month.min(getFirstMonth(), other.getFirstMonth()), Month.max(getLastMonth(), other.getLastMonth()));
		}
		Day first = getFirstDay().compareTo(other.getFirstDay()) <= 0 ? getFirstDay() : other.getFirstDay();
		Day last = getLastDay().compareTo(other.getLastDay()) >= 0 ? getLastDay() : other.getLastDay();
		return new DayRange(first, last);
	}

	@Nullable
	@Override
	public Period getInterSection(@NotNull Period other) {
		// Returns null where the periods share no day, so callers must check for it.
		if (!intersects(other)) {
			return null;
		}
		// a period wholly inside the other is its own intersection (a month stays a month)
		if (other.contains(this)) {
			// For example, a Day inside a month comes back as that Day, not as a one-day DayRange.
			return this;
		}
		if (isMonthBased() && other instanceof AbstractPeriod && ((AbstractPeriod) other).isMonthBased()) {
			return new MonthRange(Month.max(getFirstMonth(), other.getFirstMonth()), Month.min(getLastMonth(), other.getLastMonth()));
		}
		// Takes the later first day and the earlier last day: 01.01 - 20.01 with 10.01 - 31.01
		// gives 10.01 - 20.01.
		Day first = getFirstDay().compareTo(other.getFirstDay()) >= 0 ? getFirstDay() : other.getFirstDay();
		Day last = getLastDay().compareTo(other.getLastDay()) <= 0 ? getLastDay() : other.getLastDay();
		return new DayRange(first, last);
	}

	@Override
	public boolean intersects(@NotNull Period other) {
		// Both ends count, so 01.01 - 10.01 and 10.01 - 20.01 intersect on the 10th.
		return getFirstDay().compareTo(other.getLastDay()) <= 0 && other.getFirstDay().compareTo(getLastDay()) <= 0;
	}

	@Override
	public boolean contains(@NotNull Period other) {
		// Also true for equal periods, so every period contains itself.
		return getFirstDay().compareTo(other.getFirstDay()) <= 0 && other.getLastDay().compareTo(getLastDay()) <= 0;
	}

	@NotNull
	@Override
	public String getShortName(@NotNull DataFormatContext context) {
		// The context is not used.
		return getShortName();
	}

	@Override
	public int compareTo(@NotNull Period o) {
		// Orders by first day, then by last day, so of two periods that start on the same day the
		// shorter one comes first.
		int c = getFirstDay().compareDays(o.getFirstDay());
		return c != 0 ? c : getLastDay().compareDays(o.getLastDay());
	}

	@Override
	public String toString() {
		return getName();
	}

	/** The year of the given kind of year that holds this period's months. */
	@NotNull
	public MonthRange toYear(@NotNull DeviantYear year) {
		return year.getYearPeriodicity().convertPeriod(toMonthRange());
	}

	@NotNull
	public MonthRange toSemester(@NotNull DeviantYear year) {
		return year.getSemesterPeriodicity().convertPeriod(toMonthRange());
	}

	@NotNull
	public MonthRange toTrimester(@NotNull DeviantYear year) {
		return year.getTrimesterPeriodicity().convertPeriod(toMonthRange());
	}

	@NotNull
	public MonthRange toQuarter(@NotNull DeviantYear year) {
		return year.getQuarterPeriodicity().convertPeriod(toMonthRange());
	}
}

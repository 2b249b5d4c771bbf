package com.calnolio.lisa.time;

import java.io.Serializable;

import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stretch of time made of whole days: a day, a month, or a range of them.
 * Periods order by their first day, then by their last day.
 */
public interface Period extends Comparable<Period>, Serializable {

	@NotNull
	Day getFirstDay();

	@NotNull
	Day getLastDay();

	@NotNull
	Month getFirstMonth();

	@NotNull
	Month getLastMonth();

	/** The number of months this period touches. */
	int getMonthCount();

	/** The number of sub-periods (days of a day range, months of a month range; 1 otherwise). */
	int getPeriodCount();

	@NotNull
	SinglePeriod getPeriodAt(int index);

	@NotNull
	Period getFirstPeriod();

	@NotNull
	Period getLastPeriod();

	@NotNull
	Periodicity getPeriodicity();

	@NotNull
	DayRange toDayRange();

	/** The months this period touches. */
	@NotNull
	MonthRange toMonthRange();

	/** The smallest period covering both. */
	@NotNull
	Period getJoin(@NotNull Period other);

	/** The days both share, or null if they share none. */
	@Nullable
	Period getInterSection(@NotNull Period other);

	boolean intersects(@NotNull Period other);

	boolean contains(@NotNull Period other);

	/** Whether the whole period lies after the month. */
	/** Whether the period is a single period of its periodicity (e.g. one month or one quarter). */
	default boolean isSinglePeriod() {
		return getPeriodCount() == 1;
	}

	/** Whether this period ends before the other starts. */
	default boolean before(@NotNull Period other) {
		return getLastDay().before(other.getFirstDay());
	}

	/** The name of the period; names are the same in every format context. */
	@NotNull
	default String getName(@NotNull DataFormatContext context) {
		return getName();
	}

	default boolean after(@NotNull Month month) {
		return getFirstMonth().after(month);
	}

	@NotNull
	String getName();

	/** The name as a data value, e.g. for a message parameter. */
	@NotNull
	default ln.base_data.Data toData() {
		return ln.base_data.text.Text.safeValueOf(getName());
	}

	@NotNull
	String getShortName();

	/** The first day as a JDBC date. */
	@NotNull
	default java.sql.Date toSQLDate() {
		return java.sql.Date.valueOf(getFirstDay().toLocalDate());
	}

	@NotNull
	String getShortName(@NotNull DataFormatContext context);

	/** A string that PeriodFactory.createPeriod turns back into an equal period. */
	@NotNull
	String makePersistent();

	/** The periods this period is made of, in order. */
	@NotNull
	default Period[] getPeriods() {
		Period[] periods = new Period[getPeriodCount()];
		for (int i = 0; i < periods.length; i++) {
			periods[i] = getPeriodAt(i);
		}
		return periods;
	}

	/** The period as long as this one, offset times its length later (earlier if negative). */
	@NotNull
	default Period createPeriod(int offset) {
		int shift = offset * getMonthCount();
		return new MonthRange(getFirstMonth().createMonth(shift), getLastMonth().createMonth(shift));
	}

	/** The short name as a value to show (e.g. in a table cell). */
	@NotNull
	default Object getShortNameAsObject() {
		return ln.base_data.text.Text.valueOf(getShortName());
	}

	/** The whole years of the financial year covering this period. */
	@NotNull
	default MonthRange toYearRange(@NotNull DeviantYear deviantYear) {
		return deviantYear.getYearPeriodicity().convertPeriod(toMonthRange());
	}

	/** The whole quarters covering this period. */
	@NotNull
	default MonthRange toQuarterRange(@NotNull DeviantYear deviantYear) {
		return deviantYear.getQuarterPeriodicity().convertPeriod(toMonthRange());
	}

	/** The whole trimesters covering this period. */
	@NotNull
	default MonthRange toTrimesterRange(@NotNull DeviantYear deviantYear) {
		return deviantYear.getTrimesterPeriodicity().convertPeriod(toMonthRange());
	}

	/** The whole semesters covering this period. */
	@NotNull
	default MonthRange toSemesterRange(@NotNull DeviantYear deviantYear) {
		return deviantYear.getSemesterPeriodicity().convertPeriod(toMonthRange());
	}

	/** The financial year the first month lies in. */
	@NotNull
	default MonthRange getFirstYear(@NotNull DeviantYear deviantYear) {
		return getFirstMonth().toYearRange(deviantYear);
	}

	/** The financial year the last month lies in. */
	@NotNull
	default MonthRange getLastYear(@NotNull DeviantYear deviantYear) {
		return getLastMonth().toYearRange(deviantYear);
	}

	/** The quarter the first month lies in. */
	@NotNull
	default MonthRange getFirstQuarter(@NotNull DeviantYear deviantYear) {
		return getFirstMonth().toQuarterRange(deviantYear);
	}

	/** The quarter the last month lies in. */
	@NotNull
	default MonthRange getLastQuarter(@NotNull DeviantYear deviantYear) {
		return getLastMonth().toQuarterRange(deviantYear);
	}
}

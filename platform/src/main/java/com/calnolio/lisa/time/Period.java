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
	Period getPeriodAt(int index);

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

	@NotNull
	String getName();

	@NotNull
	String getShortName();

	@NotNull
	String getShortName(@NotNull DataFormatContext context);

	/** A string that PeriodFactory.createPeriod turns back into an equal period. */
	@NotNull
	String makePersistent();
}

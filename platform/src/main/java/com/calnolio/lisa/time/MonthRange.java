package com.calnolio.lisa.time;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The months from a first to a last month, both included. A range made by a periodicity
 * (a quarter, a year, ...) reports that periodicity; any other range reports the month
 * periodicity of its elements. A {@link Month} is the range of itself.
 */
public class MonthRange extends AbstractPeriod implements Iterable<Month> {

	private static final long serialVersionUID = 1L;

	private final Month first;
	private final Month last;
	@Nullable
	private final Periodicity periodicity;

	public MonthRange(@NotNull Month first, @NotNull Month last) {
		this(first, last, null);
	}

	/** For {@link Month}, which is its own first and last month. */
	MonthRange() {
		this.first = null;
		this.last = null;
		this.periodicity = null;
	}

	/** The range from the earlier first to the later last month of both (gaps included). */
	@NotNull
	public MonthRange join(@NotNull MonthRange other) {
		Month first = other.getFirstMonth().before(getFirstMonth()) ? other.getFirstMonth() : getFirstMonth();
		Month last = other.getLastMonth().after(getLastMonth()) ? other.getLastMonth() : getLastMonth();
		return new MonthRange(first, last);
	}

	/** The range extended to take in the month. */
	@NotNull
	public MonthRange join(@NotNull Month month) {
		return join(new MonthRange(month, month));
	}

	/** Whether this range ends before the other starts. */
	public boolean before(@NotNull MonthRange other) {
		return getLastMonth().before(other.getFirstMonth());
	}

	/** Whether this range starts after the other ends. */
	public boolean after(@NotNull MonthRange other) {
		return getFirstMonth().after(other.getLastMonth());
	}

	/** Whether the range is a single period of its periodicity (e.g. one month or one quarter). */
	public boolean isSinglePeriod() {
		return getPeriodCount() == 1;
	}

	/** The periods of its periodicity: its months, or the quarters, years, ... of a range a periodicity made. */
	@NotNull
	@Override
	public Period[] getPeriods() {
		if (periodicity == null) {
			return toArray();
		}
		Period[] periods = new Period[getPeriodCount()];
		for (int i = 0; i < periods.length; i++) {
			periods[i] = getPeriodAt(i);
		}
		return periods;
	}

	MonthRange(@NotNull Month first, @NotNull Month last, @Nullable Periodicity periodicity) {
		if (last.before(first)) {
			throw new IllegalArgumentException("last month " + last + " before first month " + first);
		}
		// Plain months are kept, so a range never holds a subclass that carries extra state.
		this.first = Month.create(first.getYear(), first.getMonthOfYear());
		this.last = Month.create(last.getYear(), last.getMonthOfYear());
		this.periodicity = periodicity;
	}

	@Override
	boolean isMonthBased() {
		return true;
	}

	@NotNull
	@Override
	public Month getFirstMonth() {
		return first;
	}

	@NotNull
	@Override
	public Month getLastMonth() {
		return last;
	}

	@NotNull
	@Override
	public Day getFirstDay() {
		return getFirstMonth().getFirstDay();
	}

	@NotNull
	@Override
	public Day getLastDay() {
		return getLastMonth().getLastDay();
	}

	@Override
	public int getMonthCount() {
		return getLastMonth().subtract(getFirstMonth()) + 1;
	}

	@NotNull
	public Month getMonthAt(int index) {
		if (index < 0 || index >= getMonthCount()) {
			throw new IndexOutOfBoundsException("month index " + index + " in " + this);
		}
		return getFirstMonth().createMonth(index);
	}

	/** The position of the month in this range, or -1. */
	public int indexOf(@NotNull Month month) {
		return contains(month) ? month.subtract(getFirstMonth()) : -1;
	}

	public boolean contains(@NotNull Month month) {
		return !month.before(getFirstMonth()) && !month.after(getLastMonth());
	}

	/** The number of periods of its periodicity (months, quarters, years, ...) in the range. */
	@Override
	public int getPeriodCount() {
		return getMonthCount() / getPeriodicity().getMonthCount();
	}

	/** The period of its periodicity at the index: a month, or a quarter, year, ... that reports the periodicity. */
	@NotNull
	@Override
	public SinglePeriod getPeriodAt(int index) {
		if (periodicity == null) {
			return getMonthAt(index);
		}
		Month first = getMonthAt(index * periodicity.getMonthCount());
		return new SinglePeriodRange(first, getMonthAt(index * periodicity.getMonthCount() + periodicity.getMonthCount() - 1), periodicity);
	}

	/** A single period of a periodicity coarser than months, e.g. a quarter. */
	static final class SinglePeriodRange extends MonthRange implements SinglePeriod {

		private static final long serialVersionUID = 1L;

		SinglePeriodRange(@NotNull Month first, @NotNull Month last, @NotNull Periodicity periodicity) {
			super(first, last, periodicity);
		}
	}

	@NotNull
	@Override
	public Periodicity getPeriodicity() {
		return periodicity != null ? periodicity : Month.periodicity;
	}

	@NotNull
	@Override
	public MonthRange toMonthRange() {
		return this;
	}

	@NotNull
	public Month[] toArray() {
		Month[] result = new Month[getMonthCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getFirstMonth().createMonth(i);
		}
		return result;
	}

	/** The months both share, or null if none. */
	@Nullable
	public MonthRange getInterSection(@NotNull MonthRange other) {
		Month from = Month.max(getFirstMonth(), other.getFirstMonth());
		Month to = Month.min(getLastMonth(), other.getLastMonth());
		return to.before(from) ? null : new MonthRange(from, to);
	}

	@NotNull
	@Override
	public Iterator<Month> iterator() {
		return new Iterator<Month>() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < getMonthCount();
			}

			@Override
			public Month next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getFirstMonth().createMonth(next++);
			}
		};
	}

	/** E.g. "Januar 2026 – November 2026": the dash is no " - ", which separates the parts of the names made of a range's name. */
	@NotNull
	@Override
	public String getName() {
		if (periodicity != null && isSinglePeriod()) {
			return periodicity.getPeriodName(this);
		}
		return getFirstMonth().equals(getLastMonth()) ? getFirstMonth().getName() : getFirstMonth().getName() + " \u2013 " + getLastMonth().getName();
	}

	@NotNull
	@Override
	public String getShortName() {
		if (periodicity != null && isSinglePeriod()) {
			return periodicity.getPeriodName(this);
		}
		return getFirstMonth().equals(getLastMonth()) ? getFirstMonth().getShortName() : getFirstMonth().getShortName() + " - " + getLastMonth().getShortName();
	}

	@NotNull
	@Override
	public String makePersistent() {
		return "MR" + getFirstMonth().makePersistent().substring(1) + "-" + getLastMonth().makePersistent().substring(1);
	}

	/** Ranges are equal when they cover the same months; a month equals only months. */
	@Override
	public boolean equals(Object o) {
		return o instanceof MonthRange && !(o instanceof Month) && getFirstMonth().equals(((MonthRange) o).getFirstMonth())
				&& getLastMonth().equals(((MonthRange) o).getLastMonth());
	}

	@Override
	public int hashCode() {
		return getFirstMonth().hashCode() * 31 + getLastMonth().hashCode();
	}
}

/*
 * Represents a closed range of months, checked in of so the last is never before the first; a
 * single month is a valid interval of size one. Iteration builds a fresh list starting at the
 * first month and stepping with next until past the last, and filter repeats that walk each time
 * its iterable is iterated. contains and size work from the two ends without walking.
 */
package com.calnolio.base.time;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import com.calnolio.base.collection.iterate.ObjectIterable;

/**
 * The months from a first to a last one, both included; iterates them in order.
 */
public final class MonthOfYearInterval implements Iterable<MonthOfYear>, Serializable {

	public static final com.calnolio.base.scotty.BeamInfo<MonthOfYearInterval> BEAM_INFO = com.calnolio.base.scotty.BeamInfo.of(MonthOfYearInterval.class, 1, 5);

	private static final long serialVersionUID = 1L;

	private final MonthOfYear first;
	private final MonthOfYear last;

	private MonthOfYearInterval(MonthOfYear first, MonthOfYear last) {
		this.first = first;
		this.last = last;
	}

	/**
	 * @throws IllegalArgumentException if the last month is before the first
	 */
	@NotNull
	public static MonthOfYearInterval of(@NotNull MonthOfYear first, @NotNull MonthOfYear last) {
		// Equal ends pass, giving a one-month interval; only a last month strictly before the
		// first is refused.
		if (last.isBefore(first)) {
			throw new IllegalArgumentException("not an interval: " + first + " - " + last);
		}
		return new MonthOfYearInterval(first, last);
	}

	@NotNull
	public MonthOfYear first() {
		return first;
	}

	@NotNull
	public MonthOfYear last() {
		return last;
	}

	public boolean contains(@NotNull MonthOfYear month) {
		// Both ends are inclusive, so the first and last months count as contained.
		return !month.isBefore(first) && !month.isAfter(last);
	}

	/** The months of the interval the predicate accepts, in order. */
	@NotNull
	public ObjectIterable<MonthOfYear> filter(@NotNull Predicate<? super MonthOfYear> predicate) {
		return () -> {
			// The list is built anew on each call to iterator, so the predicate runs again for
			// every pass.
			java.util.List<MonthOfYear> months = new java.util.ArrayList<>();
			for (MonthOfYear month : this) {
				if (predicate.test(month)) {
					months.add(month);
				}
			}
			return months.iterator();
		};
	}

	public int size() {
		// E.g. 2020-11 to 2021-02 gives 1 * 12 + 2 - 11 + 1 = 4 months: November, December,
		// January and February.
		return (last.year() - first.year()) * 12 + last.month() - first.month() + 1;
	}

	@Override
	public Iterator<MonthOfYear> iterator() {
		List<MonthOfYear> months = new ArrayList<>();
		// The whole list is built up front, and the returned iterator walks that list.
		for (MonthOfYear month = first; !month.isAfter(last); month = month.next()) {
			months.add(month);
		}
		return months.iterator();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MonthOfYearInterval && ((MonthOfYearInterval) o).first.equals(first)
				&& ((MonthOfYearInterval) o).last.equals(last);
	}

	@Override
	public int hashCode() {
		return first.hashCode() * 31 + last.hashCode();
	}

	@Override
	public String toString() {
		return first + " - " + last;
	}
}

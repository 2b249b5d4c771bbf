/*
 * An inclusive run of days that the constructor refuses to let run backwards; first and last may
 * be the same day. Its sub-periods are its days, counted and reached from the first day through
 * Day's date arithmetic.
 */
package com.calnolio.lisa.time;

import org.jetbrains.annotations.NotNull;

/**
 * The days from a first to a last day, both included.
 */
public final class DayRange extends AbstractPeriod {

	private static final long serialVersionUID = 1L;

	private final Day first;
	private final Day last;

	public DayRange(@NotNull Day first, @NotNull Day last) {
		if (last.before(first)) {
			throw new IllegalArgumentException("last day " + last + " before first day " + first);
		}
		this.first = first;
		this.last = last;
	}

	@NotNull
	@Override
	public Day getFirstDay() {
		return first;
	}

	@NotNull
	@Override
	public Day getLastDay() {
		return last;
	}

	public int getDayCount() {
		// Both ends count: 01.01 to 03.01 is 2 days apart, so 3 days.
		return last.subtract(first) + 1;
	}

	@NotNull
	public Day getDayAt(int index) {
		if (index < 0 || index >= getDayCount()) {
			throw new IndexOutOfBoundsException("index " + index);
		}
		// Index 0 is the first day itself.
		return first.createDay(index);
	}

	@Override
	public int getPeriodCount() {
		return getDayCount();
	}

	@NotNull
	@Override
	public Day getPeriodAt(int index) {
		return getDayAt(index);
	}

	@NotNull
	@Override
	public Periodicity getPeriodicity() {
		return Periodicity.DAY_PERIODICITY;
	}

	@NotNull
	@Override
	public DayRange toDayRange() {
		return this;
	}

	@NotNull
	@Override
	public String getName() {
		return first.getName() + " - " + last.getName();
	}

	@NotNull
	@Override
	public String getShortName() {
		return getName();
	}

	@NotNull
	@Override
	public String makePersistent() {
		// Joins the two Day forms without their "D": 1 to 3 January 2024 gives
		// DR20240101-20240103.
		return "DR" + first.makePersistent().substring(1) + "-" + last.makePersistent().substring(1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DayRange && first.equals(((DayRange) o).first) && last.equals(((DayRange) o).last);
	}

	@Override
	public int hashCode() {
		return first.hashCode() * 31 + last.hashCode();
	}
}

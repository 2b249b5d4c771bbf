/*
 * Immutable DataLevel for a planning version. Besides the ref, name and month interval it shares
 * with the actual level, it carries a State and a flag that is read through isSynchronized. Every
 * reference field is null-checked at construction; the boolean needs no check.
 */
package com.calnolio.fi_api.datalevel;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.time.MonthOfYearInterval;

import org.jetbrains.annotations.NotNull;

/**
 * A planning data level (a planning version) with its state and whether it is synchronized with
 * the actual values.
 */
public final class PlanningDataLevel implements DataLevel, Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final PlanningDataLevelRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final MonthOfYearInterval interval;
	@NotNull
	private final State state;
	/**
	 * This field is read through isSynchronized, not through a getter named after the field.
	 */
	private final boolean synchronizedWithActual;

	public PlanningDataLevel(@NotNull PlanningDataLevelRef ref, @NotNull String name, @NotNull MonthOfYearInterval interval,
			@NotNull State state, boolean synchronizedWithActual) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.interval = Objects.requireNonNull(interval, "interval");
		this.state = Objects.requireNonNull(state, "state");
		this.synchronizedWithActual = synchronizedWithActual;
	}

	@NotNull
	@Override
	public PlanningDataLevelRef ref() {
		return ref;
	}

	@NotNull
	@Override
	public String name() {
		return name;
	}

	@NotNull
	@Override
	public MonthOfYearInterval interval() {
		return interval;
	}

	@NotNull
	public State state() {
		return state;
	}

	public boolean isSynchronized() {
		return synchronizedWithActual;
	}

	@Override
	public boolean equals(Object o) {
		// State is an enum, so comparing with == gives the same result as equals; all five fields
		// must agree for two levels to be equal.
		return o instanceof PlanningDataLevel other && ref.equals(other.ref) && name.equals(other.name)
				&& interval.equals(other.interval) && state == other.state
				&& synchronizedWithActual == other.synchronizedWithActual;
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		// The interval and the synchronization flag are left out of the string, so two unequal
		// levels can print alike.
		return "PlanningDataLevel[" + ref + ", " + name + ", " + state + "]";
	}
}

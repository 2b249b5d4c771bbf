/*
 * Immutable DataLevel for the actual values, holding a reference, a name and the month interval it
 * covers; it adds nothing beyond the DataLevel accessors.
 */
package com.calnolio.fi_api.datalevel;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.time.MonthOfYearInterval;

import org.jetbrains.annotations.NotNull;

/**
 * The data level of the actual values.
 */
public final class ActualDataLevel implements DataLevel, Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ActualDataLevelRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final MonthOfYearInterval interval;

	public ActualDataLevel(@NotNull ActualDataLevelRef ref, @NotNull String name, @NotNull MonthOfYearInterval interval) {
		// Each argument is null-checked with its own message, so the exception names the missing
		// field.
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.interval = Objects.requireNonNull(interval, "interval");
	}

	@NotNull
	@Override
	public ActualDataLevelRef ref() {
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

	@Override
	public boolean equals(Object o) {
		// Equality needs a matching ref, name and interval, while hashCode uses the ref alone, so
		// unequal levels with one ref collide in hashing but are still told apart.
		return o instanceof ActualDataLevel other && ref.equals(other.ref) && name.equals(other.name)
				&& interval.equals(other.interval);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return "ActualDataLevel[" + ref + ", " + name + "]";
	}
}

/*
 * Holds one snapshot of what a period range chooser shows: the widest month range offered, the
 * chosen range and the periodicity, each possibly null. The model's getPeriodRangeChooserState
 * builds one from its getters, and STATE_CHANGED events carry these snapshots as old and new
 * value.
 */
package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * What a period range chooser shows: the months that can be chosen at most, the months chosen, and the periodicity
 * they are chosen in. Unchangeable.
 */
public final class PeriodRangeChooserModelState implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MonthRange maxMonthRange;
	private final MonthRange selectedMonthRange;
	private final Periodicity periodicity;

	public PeriodRangeChooserModelState(@Nullable MonthRange maxMonthRange, @Nullable MonthRange selectedMonthRange,
			@Nullable Periodicity periodicity) {
		this.maxMonthRange = maxMonthRange;
		this.selectedMonthRange = selectedMonthRange;
		this.periodicity = periodicity;
	}

	@Nullable
	public MonthRange getMaxMonthRange() {
		return maxMonthRange;
	}

	@Nullable
	public MonthRange getSelectedMonthRange() {
		return selectedMonthRange;
	}

	@Nullable
	public Periodicity getPeriodicity() {
		return periodicity;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, and since the class is final, no subclass can make equals
		// one-sided.
		if (!(o instanceof PeriodRangeChooserModelState)) {
			return false;
		}
		PeriodRangeChooserModelState other = (PeriodRangeChooserModelState) o;
		return Objects.equals(maxMonthRange, other.maxMonthRange) && Objects.equals(selectedMonthRange, other.selectedMonthRange)
				&& Objects.equals(periodicity, other.periodicity);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal states hash alike; a null
		// field counts as 0.
		return Objects.hash(maxMonthRange, selectedMonthRange, periodicity);
	}

	@Override
	public String toString() {
		// Gives the chosen range, then the offered range, then the periodicity; a null field
		// prints as null.
		return "PeriodRangeChooserModelState[" + selectedMonthRange + " of " + maxMonthRange + ", " + periodicity + "]";
	}
}

package com.calnolio.lisa.time;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A point in time given relative to a reference day, e.g. "one month later".
 */
public abstract class RelativeDate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The day this relative date names, seen from the reference day. */
	@NotNull
	public abstract Day calcRelativeDay(@NotNull Day reference, @NotNull DeviantYear deviantYear);

	/** The distance in months that this relative date stands for. */
	public abstract int getOffsetMonthes();

	/** A string that MonthOfRelativePeriodicityFactory.create(String) turns back into an equal value. */
	@NotNull
	public abstract String makePersistent();

	@NotNull
	public abstract String toDisplayFormat();

	@NotNull
	public Data toData(@NotNull DataFormatContext dataFormatContext) {
		return Text.safeValueOf(toDisplayFormat());
	}

	@NotNull
	public Data toData() {
		return Text.safeValueOf(toDisplayFormat());
	}

	/** The same day of month in the given month, or its last day where the month is shorter. */
	@NotNull
	static Day sameDayIn(@NotNull Day reference, @NotNull Month month) {
		return new Day(month.getYear(), month.getMonthOfYear(), Math.min(reference.getDayOfMonth(), month.getDayCount()));
	}

	@Override
	public String toString() {
		return toDisplayFormat();
	}
}

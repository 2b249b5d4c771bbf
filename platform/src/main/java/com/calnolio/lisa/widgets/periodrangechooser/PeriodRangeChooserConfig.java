package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a period range chooser lets choose: optionally one periodicity only and at most a number of periods, and which
 * button it shows right of the range (none, "today" or "total").
 */
public final class PeriodRangeChooserConfig {

	/** No button right of the range. */
	public static final byte RIGHT_BUTTON_NONE = 0;
	/** A button that chooses the current month. */
	public static final byte RIGHT_BUTTON_TODAY = 1;
	/** A button that chooses all months offered. */
	public static final byte RIGHT_BUTTON_TOTAL = 2;

	public static final PeriodRangeChooserConfig CONFIG_RIGHT_BUTTON_TYPE_NONE = new PeriodRangeChooserConfig(-1, null, RIGHT_BUTTON_NONE);
	public static final PeriodRangeChooserConfig CONFIG_RIGHT_BUTTON_TYPE_TODAY = new PeriodRangeChooserConfig(-1, null, RIGHT_BUTTON_TODAY);
	public static final PeriodRangeChooserConfig CONFIG_RIGHT_BUTTON_TYPE_TOTAL = new PeriodRangeChooserConfig(-1, null, RIGHT_BUTTON_TOTAL);

	private final int periodCount;
	private final Periodicity periodicity;
	private final byte rightButtonType;

	private PeriodRangeChooserConfig(int periodCount, @Nullable Periodicity periodicity, byte rightButtonType) {
		this.periodCount = periodCount;
		this.periodicity = periodicity;
		this.rightButtonType = rightButtonType;
	}

	/**
	 * At most the number of periods of the periodicity can be chosen, and only that periodicity.
	 *
	 * @param periodCount     the most periods; -1 for any number
	 * @param rightButtonType one of the RIGHT_BUTTON_ constants
	 */
	@NotNull
	public static PeriodRangeChooserConfig createPeriodCountRestriction(int periodCount, @NotNull Periodicity periodicity, byte rightButtonType) {
		return new PeriodRangeChooserConfig(periodCount, periodicity, rightButtonType);
	}

	/** Only the periodicity can be chosen, any number of periods. */
	@NotNull
	public static PeriodRangeChooserConfig createPeriodicityRestriction(@NotNull Periodicity periodicity, byte rightButtonType) {
		return new PeriodRangeChooserConfig(-1, periodicity, rightButtonType);
	}

	/** The most periods that can be chosen; -1 for any number. */
	public int getPeriodCount() {
		return periodCount;
	}

	/** The only periodicity that can be chosen; null for any. */
	@Nullable
	public Periodicity getPeriodicity() {
		return periodicity;
	}

	public byte getRightButtonType() {
		return rightButtonType;
	}

	/** The periodicity the config allows instead of the given one. */
	@Nullable
	public Periodicity validatePeriodicity(@Nullable Periodicity wanted) {
		return periodicity != null ? periodicity : wanted;
	}

	/** The range widened to whole periods of the periodicity allowed and shortened, from its start, to the number of periods allowed. */
	@Nullable
	public MonthRange validateMonthRange(@Nullable MonthRange wanted) {
		if (wanted != null && periodicity != null && periodicity.getType() != Periodicity.DAY) {
			wanted = periodicity.convertPeriod(wanted);
		}
		if (wanted == null || periodCount <= 0) {
			return wanted;
		}
		int months = periodCount * (periodicity == null ? 1 : Math.max(1, periodicity.getMonthCount()));
		if (wanted.getMonthCount() <= months) {
			return wanted;
		}
		Month first = wanted.getFirstMonth();
		return new MonthRange(first, first.getMonth(months - 1));
	}
}

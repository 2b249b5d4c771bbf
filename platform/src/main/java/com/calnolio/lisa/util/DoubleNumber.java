/*
 * Pairs a double with a range of fraction digits and a flag for showing zero, so it can be used as
 * a number but printed through the display number format. The constructor checks the range and
 * toString applies it. Ordering uses only the value through Double.compare, while equality also
 * needs the same decimal bounds.
 */
package com.calnolio.lisa.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.jetbrains.annotations.NotNull;

/**
 * A double shown with at least minDecimals and at most maxDecimals fraction digits (as data is
 * shown), e.g. 1.23456789 with 2 and 5 shows as "1,23457" in German.
 */
public class DoubleNumber extends Number implements Comparable<DoubleNumber> {

	private static final long serialVersionUID = 1L;

	private final double value;
	private final int minDecimals;
	private final int maxDecimals;
	private final boolean showZero;

	public DoubleNumber(double value, int minDecimals, int maxDecimals, boolean showZero) {
		// Requires 0 <= minDecimals <= maxDecimals, so 3 and 2 throws, while 2 and 2 fixes exactly
		// two digits.
		if (minDecimals < 0 || maxDecimals < minDecimals) {
			throw new IllegalArgumentException("decimals " + minDecimals + " to " + maxDecimals);
		}
		this.value = value;
		this.minDecimals = minDecimals;
		this.maxDecimals = maxDecimals;
		this.showZero = showZero;
	}

	/** Shown with exactly the given number of fraction digits. */
	public DoubleNumber(double value, int decimals, boolean showZero) {
		this(value, decimals, decimals, showZero);
	}

	public int getMinDecimals() {
		return minDecimals;
	}

	public int getMaxDecimals() {
		return maxDecimals;
	}

	public boolean isShowZero() {
		return showZero;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return (float) value;
	}

	@Override
	public long longValue() {
		return (long) value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public String toString() {
		// A zero prints as empty text unless showZero is set; -0.0 counts too, because -0.0 == 0
		// is true.
		if (value == 0 && !showZero) {
			return "";
		}
		DecimalFormat format = ln.base_data.locale.DisplayDataFormatContextManager.getDisplayDataFormatContext().getNumberFormat();
		// Both bounds are set right before formatting, so this number's range is the one that is
		// applied.
		format.setMinimumFractionDigits(minDecimals);
		format.setMaximumFractionDigits(maxDecimals);
		// BigDecimal.valueOf goes through Double.toString, so 0.1 is formatted from its shortest
		// decimal form, not its exact binary expansion.
		return format.format(BigDecimal.valueOf(value));
	}

	@Override
	public int compareTo(@NotNull DoubleNumber o) {
		return Double.compare(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
		return o instanceof DoubleNumber && Double.compare(((DoubleNumber) o).value, value) == 0
				&& ((DoubleNumber) o).minDecimals == minDecimals && ((DoubleNumber) o).maxDecimals == maxDecimals;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value) * 31 + maxDecimals;
	}
}

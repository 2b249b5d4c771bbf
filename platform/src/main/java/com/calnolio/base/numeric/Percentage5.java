package com.calnolio.base.numeric;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A percentage with five decimal places, held as a long: {@link #value} counts hundred-thousandths
 * of a percent, so 100% is 10,000,000 and 0.00001% is 1.
 */
public final class Percentage5 implements Comparable<Percentage5>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The value of 100%. */
	public static final long ONE_HUNDRED_PERCENT_VALUE = 10_000_000L;

	public static final Percentage5 ZERO = new Percentage5(0L);
	public static final Percentage5 ONE_HUNDRED = new Percentage5(ONE_HUNDRED_PERCENT_VALUE);

	/** The percentage in hundred-thousandths of a percent. */
	public final long value;

	private Percentage5(long value) {
		this.value = value;
	}

	/**
	 * The percentage of the given value in hundred-thousandths of a percent (10,000,000 = 100%).
	 */
	@NotNull
	public static Percentage5 of(long value) {
		return value == 0L ? ZERO : new Percentage5(value);
	}

	/**
	 * The percentage of a fraction (1.0 = 100%), rounded to five decimal places of the percent.
	 */
	@NotNull
	public static Percentage5 of(double fraction) {
		if (Double.isNaN(fraction) || Double.isInfinite(fraction)) {
			throw new IllegalArgumentException("no percentage: " + fraction);
		}
		return of(Math.round(fraction * ONE_HUNDRED_PERCENT_VALUE));
	}

	/**
	 * The percentage as fraction (100% = 1.0).
	 */
	public double toFraction() {
		return (double) value / ONE_HUNDRED_PERCENT_VALUE;
	}

	public boolean isZero() {
		return value == 0L;
	}

	@NotNull
	public Percentage5 plus(@NotNull Percentage5 other) {
		return of(Math.addExact(value, other.value));
	}

	@Override
	public int compareTo(@NotNull Percentage5 o) {
		return Long.compare(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Percentage5 other && value == other.value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	/**
	 * E.g. "12.34500%".
	 */
	@Override
	public String toString() {
		long abs = Math.abs(value);
		return (value < 0 ? "-" : "") + abs / 100_000 + "." + String.format("%05d", abs % 100_000) + "%";
	}
}

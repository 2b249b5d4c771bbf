/*
 * A FormattedNumber fixed at zero decimals; both clone methods keep the showZero setting of the
 * original.
 */
package com.calnolio.lisa.util;

import org.jetbrains.annotations.NotNull;

/**
 * A whole number without decimals.
 */
public class NaturalFormattedNumber extends FormattedNumber {

	private static final long serialVersionUID = 1L;

	public NaturalFormattedNumber(long value, boolean showZero) {
		super(value, 0, showZero);
	}

	@NotNull
	@Override
	public NaturalFormattedNumber createClone(long value) {
		return new NaturalFormattedNumber(value, isShowZero());
	}

	@NotNull
	@Override
	public NaturalFormattedNumber createClone(double value) {
		// Rounds half away from zero, so 2.5 gives 3 and -2.5 gives -3, before the value becomes a
		// whole number.
		return new NaturalFormattedNumber(MathUtil.round(value), isShowZero());
	}
}

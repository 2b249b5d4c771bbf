package com.calnolio.lisa.util;

import org.jetbrains.annotations.NotNull;

/**
 * A percentage held as a fraction: doubleValue() 0.195 is 19.5 %. The decimals are those of
 * the fraction, so a percentage with 4 decimals prints with 2 ("19,50 %").
 */
public class PercentageNumber extends FormattedNumber {

	private static final long serialVersionUID = 1L;

	public PercentageNumber(double fraction, int decimals, boolean showZero) {
		super(fraction, decimals, showZero);
	}

	/** From the raw amount: with 4 decimals, 10000 is 100 %. */
	public PercentageNumber(long value, int decimals, boolean showZero) {
		super(value, decimals, showZero);
	}

	@NotNull
	@Override
	public PercentageNumber createClone(long value) {
		return new PercentageNumber(value, getDecimals(), isShowZero());
	}

	@NotNull
	@Override
	public PercentageNumber createClone(double fraction) {
		return new PercentageNumber(fraction, getDecimals(), isShowZero());
	}

	@NotNull
	@Override
	protected String formatValue() {
		return format(java.math.BigDecimal.valueOf(longValue(), getDecimals()).movePointRight(2), Math.max(getDecimals() - 2, 0)) + " %";
	}
}

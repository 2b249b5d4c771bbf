package com.calnolio.summa.client.sections.journal.formbe.calculation;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Converts between form values and the numbers shown in form cells, which are scaled by the
 * form's digit type (units, thousands or millions).
 */
public class FormCalculator {

	/** Shown where a value can't be computed because a part of it is undefined: an empty cell. */
	public static final FormattedNumber undefinedFormattedNumber = new FormattedNumber(0L, 0, false);

	protected FormCalculator() {
	}

	/** The value in its smallest unit (e.g. cents for 2 decimals); 0 for a missing or undefined value. */
	public static long getLongValue(@Nullable FormValue value) {
		if (value == null || value.isUndefined()) {
			return 0L;
		}
		return Math.round(value.getValue() * Math.pow(10, value.getDecimals()));
	}

	/** The factor a value is divided by for display with the given digit type. */
	public static double getDigitFactor(byte digitType) {
		switch (digitType) {
			case ClarkAppFrameViewConfig.DIGIT_THOUSANDS:
				return 1000d;
			case ClarkAppFrameViewConfig.DIGIT_MILLIONS:
				return 1000000d;
			default:
				return 1d;
		}
	}

	/**
	 * The number to show for the value: scaled by the digit type (a percentage is shown as one, with its own decimals),
	 * with the given decimals ({@link ClarkAppFrameViewConfig#DECIMAL_DIGITS_SHOW}: the value's
	 * own). Null for an undefined value (e.g. one still being read). With hideZero a zero shows
	 * as empty.
	 */
	@Nullable
	public static FormattedNumber getFormattedNumber(@Nullable FormValue value, byte digitType, int decimalDigits, boolean hideZero) {
		if (value == null || value.isUndefined()) {
			return null;
		}
		if (value.isPercentage()) {
			return new PercentageNumber(value.getValue(), Math.max(0, value.getDecimals()), value.isShowZero() && !hideZero);
		}
		double shown = value.getValue() / getDigitFactor(digitType);
		int decimals = decimalDigits == ClarkAppFrameViewConfig.DECIMAL_DIGITS_SHOW ? value.getDecimals() : decimalDigits;
		return new FormattedNumber(shown, Math.max(0, decimals), value.isShowZero() && !hideZero);
	}

	/** The real value of a number entered in a cell shown with the given digit type; empty is 0. */
	public static double getValue(@Nullable Object enteredValue, byte digitType) {
		if (enteredValue == null) {
			return 0d;
		}
		if (enteredValue instanceof PercentageNumber) {
			return ((PercentageNumber) enteredValue).doubleValue();
		}
		double number = enteredValue instanceof Number ? ((Number) enteredValue).doubleValue()
				: Double.parseDouble(enteredValue.toString().trim().replace(',', '.'));
		return number * getDigitFactor(digitType);
	}
}

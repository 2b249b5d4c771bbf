package com.calnolio.lisa.widgets.field;

import com.calnolio.lisa.util.FormattedNumber;

import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;

/**
 * A field for a number that keeps as many decimals as were typed, up to a maximum (more are rounded away). A value
 * set is shown with its own decimals.
 */
public class VariableDecimalsFormattedNumberField extends FormattedNumberField {

	private final int maxDecimals;
	private int typedDecimals;

	/**
	 * @param value       the starting value
	 * @param maxDecimals the most decimals a value entered keeps
	 */
	public VariableDecimalsFormattedNumberField(@NotNull FormattedNumber value, int maxDecimals) {
		super(value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		this.maxDecimals = maxDecimals;
	}

	public int getMaxDecimals() {
		return maxDecimals;
	}

	@Override
	protected Double parse(String text) {
		Double number = super.parse(text);
		if (number != null) {
			char separator = displayNumberFormat().getDecimalFormatSymbols().getDecimalSeparator();
			String trimmed = text.trim();
			int index = trimmed.lastIndexOf(separator);
			typedDecimals = index < 0 ? 0 : trimmed.length() - index - 1;
		}
		return number;
	}

	@Override
	protected FormattedNumber toValue(double number) {
		return new FormattedNumber(number, Math.max(0, Math.min(typedDecimals, maxDecimals)), true);
	}

	@Override
	protected String format(Number value) {
		if (value instanceof FormattedNumber) {
			NumberFormat format = displayNumberFormat();
			int decimals = ((FormattedNumber) value).getDecimals();
			format.setMinimumFractionDigits(decimals);
			format.setMaximumFractionDigits(decimals);
			return format.format(value.doubleValue());
		}
		return super.format(value);
	}
}

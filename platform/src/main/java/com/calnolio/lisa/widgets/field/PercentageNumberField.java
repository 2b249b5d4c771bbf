package com.calnolio.lisa.widgets.field;

import java.text.NumberFormat;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;

import org.jetbrains.annotations.NotNull;

/**
 * A field for a percentage: it shows and reads "12,5 %", its value is the fraction (0.125) as a
 * PercentageNumber; the bounds are fractions too.
 */
public class PercentageNumberField extends FormattedNumberField {

	public PercentageNumberField() {
		this(new PercentageNumber(0.0, 2, true), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	public PercentageNumberField(double minValue, double maxValue) {
		this(new PercentageNumber(0.0, 2, true), minValue, maxValue);
	}

	public PercentageNumberField(@NotNull PercentageNumber value, double minValue, double maxValue) {
		super(value, minValue, maxValue);
	}

	private boolean emptyAllowed = true;

	/**
	 * @param emptyAllowed whether the field may be left empty (value null); else an emptied field
	 *                     keeps its last value
	 */
	public PercentageNumberField(@NotNull PercentageNumber value, double minValue, double maxValue, boolean emptyAllowed) {
		this(value, minValue, maxValue);
		this.emptyAllowed = emptyAllowed;
	}

	public boolean isEmptyAllowed() {
		return emptyAllowed;
	}

	public PercentageNumber getPercentageNumber() {
		FormattedNumber number = getFormattedNumber();
		return number == null || number instanceof PercentageNumber ? (PercentageNumber) number
				: new PercentageNumber(number.doubleValue(), number.getDecimals(), number.isShowZero());
	}

	public void setPercentageNumber(PercentageNumber number) {
		setFormattedNumber(number);
	}

	@Override
	protected String format(Number value) {
		NumberFormat format = NumberFormat.getPercentInstance();
		int decimals = getFormattedNumber() == null ? 2 : getFormattedNumber().getDecimals();
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(value.doubleValue());
	}

	/** Reads "12,5 %" or "12,5" as 0.125. */
	@Override
	protected Double parse(String text) {
		Double number = super.parse(text.replace("%", "").trim());
		return number == null ? null : number / 100.0;
	}
}

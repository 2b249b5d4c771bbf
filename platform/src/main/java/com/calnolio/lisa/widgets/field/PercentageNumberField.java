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

	/** A field that may not be left empty, in a table's cell too (e.g. a payment part's percentage). */
	public PercentageNumberField() {
		this(new PercentageNumber(0.0, 2, true), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false);
	}

	public PercentageNumberField(double minValue, double maxValue) {
		this(new PercentageNumber(0.0, 2, true), minValue, maxValue);
	}

	public PercentageNumberField(@NotNull PercentageNumber value, double minValue, double maxValue) {
		super(value, minValue, maxValue);
	}

	private boolean emptyAllowed = true;

	/**
	 * @param emptyAllowed whether the field, editing a table's cell, may be left empty (value null, which the
	 *                     credit tabs store as 0); else, and always outside a table, an emptied field keeps its last value
	 */
	public PercentageNumberField(@NotNull PercentageNumber value, double minValue, double maxValue, boolean emptyAllowed) {
		this(value, minValue, maxValue);
		this.emptyAllowed = emptyAllowed;
	}

	public boolean isEmptyAllowed() {
		return emptyAllowed;
	}

	/** Emptied outside a table's cell, or where empty isn't allowed, the field keeps its last value. */
	@Override
	protected Object emptyValue() {
		return emptyAllowed && getParent() instanceof javax.swing.JTable ? null : getValue();
	}

	public PercentageNumber getPercentageNumber() {
		FormattedNumber number = getFormattedNumber();
		return number == null || number instanceof PercentageNumber ? (PercentageNumber) number
				: new PercentageNumber(number.doubleValue(), number.getDecimals(), number.isShowZero());
	}

	public void setPercentageNumber(PercentageNumber number) {
		setFormattedNumber(number);
	}

	/** In the user's display format with the percent decimals the value keeps, e.g. "12,50 %" in German for 4 decimals of the fraction, as the PercentageNumber shows. */
	@Override
	protected String format(Number value) {
		NumberFormat format = displayNumberFormat();
		int decimals = getFormattedNumber() == null ? 2 : Math.max(getFormattedNumber().getDecimals() - 2, 0);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(value.doubleValue() * 100) + "\u00a0%";
	}

	/** Reads "12,5 %" or "12,5" as 0.125. */
	@Override
	protected Double parse(String text) {
		Double number = super.parse(text.replace("%", "").replace('\u00a0', ' ').trim());
		return number == null ? null : number / 100.0;
	}

	/** Wide enough to show the value and 100 % whole, whatever narrower width it was given. */
	@Override
	public java.awt.Dimension getPreferredSize() {
		java.awt.Dimension size = super.getPreferredSize();
		java.awt.FontMetrics metrics = getFontMetrics(getFont());
		java.awt.Insets insets = getInsets();
		int text = Math.max(metrics.stringWidth(getText()), metrics.stringWidth(format(1.0)));
		return new java.awt.Dimension(Math.max(size.width, text + insets.left + insets.right + 2), size.height);
	}
}

package com.calnolio.lisa.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import com.calnolio.lisa.widgets.util.ZeroCapableNumber;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A fixed-point number for display: longValue() is the raw amount, in units of
 * 10^-decimals (12345 with 2 decimals is 123.45), doubleValue() the real value. It prints as
 * data is shown ("1.234,56" in German); a zero prints as empty text unless showZero is set.
 */
public class FormattedNumber extends Number implements Comparable<FormattedNumber>, ZeroCapableNumber, ln.base_data.Translatable {

	/** Stands for a value beyond every limit. */
	public static final Text POSITIVE_UNLIMITED_SIGN = Text.valueOf("\u221e");

	/** Stands for a value below every limit. */
	public static final Text NEGATIVE_UNLIMITED_SIGN = Text.valueOf("-\u221e");

	private static final long serialVersionUID = 1L;

	private final long value;
	private final int decimals;
	private final boolean showZero;

	public FormattedNumber(long value, int decimals, boolean showZero) {
		if (decimals < 0) {
			throw new IllegalArgumentException("negative number of decimals: " + decimals);
		}
		this.value = value;
		this.decimals = decimals;
		this.showZero = showZero;
	}

	/** From the real value, rounded half away from zero to the decimals. */
	public FormattedNumber(double realValue, int decimals, boolean showZero) {
		this(MathUtil.round(realValue * Math.pow(10, decimals)), decimals, showZero);
	}

	/** A number like this one with another raw amount. */
	@NotNull
	public FormattedNumber createClone(long value) {
		return new FormattedNumber(value, decimals, showZero);
	}

	/** A number like this one with another real value. */
	@NotNull
	public FormattedNumber createClone(double realValue) {
		return new FormattedNumber(realValue, decimals, showZero);
	}

	/** The same value with the given number of decimals (rounded half up where decimals are dropped). */
	@NotNull
	public FormattedNumber withAddedDecimals(int newDecimals) {
		long raw = BigDecimal.valueOf(value, decimals).setScale(newDecimals, java.math.RoundingMode.HALF_UP).unscaledValue()
				.longValueExact();
		return new FormattedNumber(raw, newDecimals, showZero);
	}

	/** The same value with the decimals that are zero at the end dropped (1.50 becomes 1.5). */
	@NotNull
	public FormattedNumber withoutTrailingDecimalZeros() {
		long raw = value;
		int d = decimals;
		while (d > 0 && raw % 10 == 0) {
			raw /= 10;
			d--;
		}
		return d == decimals ? this : new FormattedNumber(raw, d, showZero);
	}

	public int getDecimals() {
		return decimals;
	}

	public boolean isShowZero() {
		return showZero;
	}

	/** The raw amount. */
	@Override
	public long longValue() {
		return value;
	}

	/** The raw amount as int. */
	@Override
	public int intValue() {
		return (int) value;
	}

	/** The real value. */
	@Override
	public double doubleValue() {
		return BigDecimal.valueOf(value, decimals).doubleValue();
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	/** A plain number has no unit: the empty name. */
	@NotNull
	public String getUnitName() {
		return "";
	}

	@NotNull
	@Override
	public Data toData() {
		return Text.safeValueOf(toString());
	}

	/** The number as the user sees it, as data is shown whatever the context. */
	@NotNull
	@Override
	public Data toData(@NotNull ln.base_data.locale.DataFormatContext context) {
		return toData();
	}

	/** The real value with the decimals, as data is shown (DisplayDataFormatContextManager), without zero suppression. */
	@NotNull
	protected String formatValue() {
		return format(BigDecimal.valueOf(value, decimals), decimals);
	}

	@NotNull
	static String format(@NotNull BigDecimal number, int digits) {
		DecimalFormat format = DisplayDataFormatContextManager.getDisplayDataFormatContext().getNumberFormat();
		format.setMinimumFractionDigits(digits);
		format.setMaximumFractionDigits(digits);
		return format.format(number);
	}

	@Override
	public String toString() {
		return value == 0 && !showZero ? "" : formatValue();
	}

	@Override
	public int compareTo(@NotNull FormattedNumber o) {
		return BigDecimal.valueOf(value, decimals).compareTo(BigDecimal.valueOf(o.value, o.decimals));
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		FormattedNumber n = (FormattedNumber) o;
		return n.value == value && n.decimals == decimals && n.showZero == showZero;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value) * 31 + decimals;
	}
}

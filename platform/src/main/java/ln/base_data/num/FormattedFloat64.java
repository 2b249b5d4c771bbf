/*
 * Pairs a double with a fixed count of fraction digits and a flag for showing zero, and toString
 * renders it with German grouping and decimal symbols. Equality covers all three fields.
 */
package ln.base_data.num;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A 64-bit float with a fixed number of fraction digits for display (German format), e.g. 1234.5
 * with 2 decimals shows as "1.234,50"; zero shows as "" unless showZero is set.
 */
public final class FormattedFloat64 {

	private final double value;
	private final int decimals;
	private final boolean showZero;

	private FormattedFloat64(double value, int decimals, boolean showZero) {
		// Negative digit counts are rejected here, so every instance has decimals of zero or more.
		if (decimals < 0) {
			throw new IllegalArgumentException("decimals " + decimals);
		}
		this.value = value;
		this.decimals = decimals;
		this.showZero = showZero;
	}

	@NotNull
	public static FormattedFloat64 valueOf(double value, int decimals, boolean showZero) {
		return new FormattedFloat64(value, decimals, showZero);
	}

	public double getValue() {
		return value;
	}

	public int getDecimals() {
		return decimals;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FormattedFloat64)) {
			return false;
		}
		FormattedFloat64 other = (FormattedFloat64) obj;
		return Double.compare(value, other.value) == 0 && decimals == other.decimals && showZero == other.showZero;
	}

	@Override
	public int hashCode() {
		return (Double.hashCode(value) * 31 + decimals) * 2 + (showZero ? 1 : 0);
	}

	@Override
	public String toString() {
		// -0.0 == 0 is true, so negative zero also gives "".
		if (value == 0 && !showZero) {
			return "";
		}
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			// BigDecimal.valueOf would throw NumberFormatException for NaN or an infinity, so
			// these print as "NaN" or "Infinity" instead.
			return Double.toString(value);
		}
		DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.GERMANY));
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		// BigDecimal.valueOf keeps the shortest decimal form of the double, and DecimalFormat
		// rounds half even, so 0.125 with 2 decimals gives "0,12".
		return format.format(BigDecimal.valueOf(value));
	}
}

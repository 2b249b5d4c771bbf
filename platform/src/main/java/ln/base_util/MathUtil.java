package ln.base_util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding and scaling of amounts held as whole numbers with a number of decimal digits.
 */
public final class MathUtil {

	private static final double EPSILON = 1e-9;

	private MathUtil() {
	}

	/**
	 * Rounds half away from zero.
	 */
	public static long round(double value) {
		return value < 0 ? -Math.round(-value) : Math.round(value);
	}

	/**
	 * Rounds half away from zero to the given number of decimal places.
	 */
	public static double round(double value, int decimalPlaces) {
		return BigDecimal.valueOf(value).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Rounded (half away from zero) where round is set, else cut off towards zero.
	 */
	public static long legacyRound(double value, boolean round) {
		return round ? round(value) : (long) value;
	}

	public static boolean isZero(double value) {
		return Math.abs(value) < EPSILON;
	}

	public static boolean isZero(long value) {
		return value == 0;
	}

	/**
	 * Equal within six decimal places.
	 */
	public static boolean equalsPrecision6(double a, double b) {
		return Math.abs(a - b) < 0.5e-6;
	}

	/**
	 * A value with oldDigits decimal digits rescaled to newDigits; fewer digits round half away
	 * from zero.
	 */
	public static long convert(long value, int oldDigits, int newDigits) {
		if (newDigits == oldDigits) {
			return value;
		}
		return BigDecimal.valueOf(value, oldDigits).setScale(newDigits, RoundingMode.HALF_UP).unscaledValue().longValueExact();
	}

	/**
	 * Like convert, but fewer digits cut off towards zero, as stored values always were.
	 */
	public static long convertLegacy(long value, int oldDigits, int newDigits) {
		if (newDigits == oldDigits) {
			return value;
		}
		return BigDecimal.valueOf(value, oldDigits).setScale(newDigits, RoundingMode.DOWN).unscaledValue().longValueExact();
	}
}

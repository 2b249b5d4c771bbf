package com.calnolio.lisa.util;

/**
 * Rounding and fixed-point helpers. Amounts are longs with a number of decimal digits
 * (12345 with 2 digits is 123.45). Rounding is half away from zero (2.5 gives 3, -2.5 gives -3).
 */
public final class MathUtil {

	private static final double EPSILON = 1e-9;

	private MathUtil() {
	}

	/** Rounds half away from zero. */
	public static long round(double value) {
		return value < 0 ? -Math.round(-value) : Math.round(value);
	}

	/** Rounds half away from zero to the given number of decimal digits. */
	public static double round(double value, int decimalDigits) {
		double factor = Math.pow(10, decimalDigits);
		return round(value * factor) / factor;
	}

	/** Rounds when round is set, else cuts the fraction off (towards zero). */
	public static long legacyRound(double value, boolean round) {
		return round ? round(value) : (long) value;
	}

	public static boolean isZero(long value) {
		return value == 0L;
	}

	/** Whether the value is zero but for floating-point noise. */
	public static boolean isZero(double value) {
		return Math.abs(value) < EPSILON;
	}

	/**
	 * Moves a fixed-point amount from one number of decimal digits to another, rounding
	 * where digits are dropped: 12345 from 2 to 1 digits gives 1235.
	 */
	public static long convert(long value, int fromDecimalDigits, int toDecimalDigits) {
		if (toDecimalDigits >= fromDecimalDigits) {
			return value * pow10(toDecimalDigits - fromDecimalDigits);
		}
		long divisor = pow10(fromDecimalDigits - toDecimalDigits);
		long quotient = value / divisor;
		long remainder = Math.abs(value % divisor);
		if (remainder * 2 >= divisor) {
			quotient += value < 0 ? -1 : 1;
		}
		return quotient;
	}

	/** The same as convert; kept for the callers of the older name. */
	public static long convertLegacy(long value, int fromDecimalDigits, int toDecimalDigits) {
		return convert(value, fromDecimalDigits, toDecimalDigits);
	}

	private static long pow10(int exponent) {
		long result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= 10;
		}
		return result;
	}
}

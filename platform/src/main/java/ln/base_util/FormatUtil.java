package ln.base_util;

import java.math.BigDecimal;
import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text in fixed-width columns and numbers with leading zeros.
 */
public final class FormatUtil {

	private FormatUtil() {
	}

	/**
	 * The text in exactly width characters, right aligned: padded with blanks on the left, or cut
	 * to its last width characters.
	 */
	@NotNull
	public static String right(@Nullable Object value, int width) {
		String s = String.valueOf(value);
		return s.length() >= width ? s.substring(s.length() - width) : " ".repeat(width - s.length()) + s;
	}

	/**
	 * The text in exactly width characters, left aligned: padded with blanks on the right, or cut
	 * to its first width characters.
	 */
	@NotNull
	public static String left(@Nullable Object value, int width) {
		String s = String.valueOf(value);
		return s.length() >= width ? s.substring(0, width) : s + " ".repeat(width - s.length());
	}

	/**
	 * The text with zeros put in front up to the length; longer text stays as it is.
	 */
	@NotNull
	public static String fillLeadingZero(@NotNull String text, int length) {
		return text.length() >= length ? text : "0".repeat(length - text.length()) + text;
	}

	/**
	 * The number with the fill character in front up to the length.
	 */
	@NotNull
	public static String getStringForInteger(long value, int length, char fill) {
		String s = Long.toString(value);
		return s.length() >= length ? s : String.valueOf(fill).repeat(length - s.length()) + s;
	}

	/**
	 * A whole-number amount with decimalDigits implied decimal places, written with grouping in
	 * the default locale.
	 */
	@NotNull
	public static String longToString(long value, int decimalDigits, boolean grouping) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(grouping);
		format.setMinimumFractionDigits(decimalDigits);
		format.setMaximumFractionDigits(decimalDigits);
		return format.format(BigDecimal.valueOf(value, decimalDigits));
	}

	/**
	 * The value (in units of the last decimal digit) with the decimal digits and the separator, without
	 * grouping, e.g. 12345 with 2 digits and "." gives "123.45".
	 */
	@NotNull
	public static String longToString(long value, int decimalDigits, @NotNull String decimalSeparator) {
		String plain = BigDecimal.valueOf(value, decimalDigits).toPlainString();
		return decimalDigits > 0 ? plain.replace(".", decimalSeparator) : plain;
	}
}

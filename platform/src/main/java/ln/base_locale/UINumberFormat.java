/*
 * Four fixed pairs of number separators, each read back through two getters.
 */
package ln.base_locale;

/**
 * How numbers are written: the grouping and the decimal separator.
 */
public enum UINumberFormat {
	/**
	 * Each constant passes the grouping separator first, then the decimal one; with this constant,
	 * 1234.5 reads "1.234,5".
	 */
	DOT_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR('.', ','),
	COMMA_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR(',', '.'),
	SPACE_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR(' ', ','),
	APOSTROPHE_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR('\'', '.');

	private final char groupingSeparator;
	private final char decimalSeparator;

	UINumberFormat(char groupingSeparator, char decimalSeparator) {
		this.groupingSeparator = groupingSeparator;
		this.decimalSeparator = decimalSeparator;
	}

	public char getGroupingSeparator() {
		return groupingSeparator;
	}

	/**
	 * Returns the second constructor argument, the decimal separator.
	 */
	public char getDecimalSeperator() {
		return decimalSeparator;
	}
}

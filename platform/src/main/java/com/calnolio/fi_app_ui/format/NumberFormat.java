/*
 * Lists the supported pairs of grouping and decimal separator, with each constant holding its two
 * chars.
 */
package com.calnolio.fi_app_ui.format;

/**
 * The separators numbers are shown with.
 */
public enum NumberFormat {
	/**
	 * E.g. one thousand and a half reads 1.000,5 here and 1,000.5 with the next constant.
	 */
	DOT_GROUPING_COMMA_DECIMAL('.', ','),
	COMMA_GROUPING_DOT_DECIMAL(',', '.'),
	SPACE_GROUPING_COMMA_DECIMAL(' ', ','),
	APOSTROPHE_GROUPING_DOT_DECIMAL('\'', '.');

	private final char groupingSeparator;
	private final char decimalSeparator;

	NumberFormat(char groupingSeparator, char decimalSeparator) {
		this.groupingSeparator = groupingSeparator;
		this.decimalSeparator = decimalSeparator;
	}

	public char groupingSeparator() {
		return groupingSeparator;
	}

	public char decimalSeparator() {
		return decimalSeparator;
	}
}

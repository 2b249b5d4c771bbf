package com.calnolio.summa.parser.summa;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.Month;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The formats the result columns of an SQL import are read in: period formats (type 1) for the
 * period column and number formats (type 2) for account and cost center numbers.
 */
final class SummaJDBCParserFormatUtil {

	static final byte PERIOD_YYYYMM = 10;
	static final byte PERIOD_YYYY_MM = 11;
	static final byte PERIOD_MM_DOT_YYYY = 12;
	static final byte PERIOD_MM_SLASH_YYYY = 13;
	static final byte PERIOD_DATE = 14;

	static final byte NUMBER_AS_TEXT = 100;
	static final byte NUMBER_INTEGER = 101;
	static final byte NUMBER_WITHOUT_LEADING_ZEROS = 102;

	/** No format is stored for the column. */
	static final byte NONE = -10;

	private static final FormatItem[] PERIOD_FORMATS = {
			new FormatItem(PERIOD_YYYYMM, UIText.DE("JJJJMM (z. B. 202403)")),
			new FormatItem(PERIOD_YYYY_MM, UIText.DE("JJJJ-MM (z. B. 2024-03)")),
			new FormatItem(PERIOD_MM_DOT_YYYY, UIText.DE("MM.JJJJ (z. B. 03.2024)")),
			new FormatItem(PERIOD_MM_SLASH_YYYY, UIText.DE("MM/JJJJ (z. B. 03/2024)")),
			new FormatItem(PERIOD_DATE, UIText.DE("Datum (Monat des Datums)")) };

	private static final FormatItem[] NUMBER_FORMATS = {
			new FormatItem(NUMBER_AS_TEXT, UIText.DE("Text (unverändert)")),
			new FormatItem(NUMBER_INTEGER, UIText.DE("Zahl (ohne Nachkommastellen)")),
			new FormatItem(NUMBER_WITHOUT_LEADING_ZEROS, UIText.DE("Text ohne führende Nullen")) };

	/** A format to choose: its key (stored with the query) and its label. */
	static final class FormatItem {
		private final byte formatKey;
		private final UIText label;

		private FormatItem(byte formatKey, @NotNull UIText label) {
			this.formatKey = formatKey;
			this.label = label;
		}

		byte getFormatKey() {
			return formatKey;
		}

		@Override
		public String toString() {
			return DisplayDataFormatContextManager.toDisplayString(label);
		}
	}

	private SummaJDBCParserFormatUtil() {
	}

	/**
	 * @param formatType 1 for the period formats, 2 for the number formats
	 * @throws IllegalArgumentException for any other type
	 */
	@NotNull
	static FormatItem[] getComboBoxItems(byte formatType) {
		switch (formatType) {
			case 1:
				return PERIOD_FORMATS.clone();
			case 2:
				return NUMBER_FORMATS.clone();
			default:
				throw new IllegalArgumentException("unknown format type " + formatType);
		}
	}

	/** The label of the format; "" where none or an unknown one is stored. */
	@NotNull
	static String toString(byte formatKey) {
		for (FormatItem item : PERIOD_FORMATS) {
			if (item.formatKey == formatKey) {
				return item.toString();
			}
		}
		for (FormatItem item : NUMBER_FORMATS) {
			if (item.formatKey == formatKey) {
				return item.toString();
			}
		}
		return "";
	}

	/**
	 * The month a period value stands for in one of the text period formats (not PERIOD_DATE).
	 *
	 * @throws IllegalArgumentException if the text is not in the format
	 */
	@NotNull
	static Month parsePeriod(@NotNull String text, byte formatKey) {
		String t = text.trim();
		String year;
		String month;
		switch (formatKey) {
			case PERIOD_YYYYMM:
				requireLength(t, 6, text);
				year = t.substring(0, 4);
				month = t.substring(4);
				break;
			case PERIOD_YYYY_MM:
				requireLength(t, 7, text);
				year = t.substring(0, 4);
				month = t.substring(5);
				break;
			case PERIOD_MM_DOT_YYYY:
			case PERIOD_MM_SLASH_YYYY:
				requireLength(t, 7, text);
				month = t.substring(0, 2);
				year = t.substring(3);
				break;
			default:
				throw new IllegalArgumentException("no text period format: " + formatKey);
		}
		try {
			int m = Integer.parseInt(month);
			if (m < 1 || m > 12) {
				throw new IllegalArgumentException("no month in period '" + text + "'");
			}
			return Month.valueOf(Integer.parseInt(year), m);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("no period '" + text + "'", e);
		}
	}

	private static void requireLength(String t, int length, String text) {
		if (t.length() != length) {
			throw new IllegalArgumentException("period '" + text + "' does not fit the format");
		}
	}

	/** A number column's value as the key it stands for, read in the format; null stays null. */
	@Nullable
	static String formatNumber(@Nullable String value, byte formatKey) {
		if (value == null) {
			return null;
		}
		String t = value.trim();
		switch (formatKey) {
			case NUMBER_INTEGER:
				try {
					return new java.math.BigDecimal(t).setScale(0, java.math.RoundingMode.DOWN).toPlainString();
				} catch (NumberFormatException e) {
					return t;
				}
			case NUMBER_WITHOUT_LEADING_ZEROS:
				String stripped = t.replaceFirst("^0+", "");
				return stripped.isEmpty() && !t.isEmpty() ? "0" : stripped;
			default:
				return t;
		}
	}
}

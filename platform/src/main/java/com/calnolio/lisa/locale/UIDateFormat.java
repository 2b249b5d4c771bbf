package com.calnolio.lisa.locale;

import java.time.format.DateTimeFormatter;

import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;

import org.jetbrains.annotations.NotNull;

/**
 * The ways a user may choose to have dates written.
 */
public enum UIDateFormat {
	/** 31.12.2024 */
	DD_MM_YYYY_DOTTED("dd.MM.yyyy"),
	/** 31.12.24 */
	DD_MM_YY_DOTTED("dd.MM.yy"),
	/** 2024-12-31 */
	YYYY_MM_DD_DASHED("yyyy-MM-dd"),
	/** 31/12/2024 */
	DD_MM_YYYY_SLASHED("dd/MM/yyyy"),
	/** 12/31/2024 */
	MM_DD_YYYY_SLASHED("MM/dd/yyyy");

	/** Writes dates in one of the formats. */
	public static final class DateFormatter {

		private final DateTimeFormatter formatter;

		private DateFormatter(@NotNull String pattern) {
			formatter = DateTimeFormatter.ofPattern(pattern);
		}

		/** NIL gives Text.NIL. */
		@NotNull
		public Text format(@NotNull Date date) {
			return date.isNIL() ? Text.NIL : Text.valueOf(formatter.format(date.toLocalDate()));
		}
	}

	/** Writes months in one of the formats (the date's pattern without the day). */
	public static final class MonthFormatter {

		private final DateTimeFormatter formatter;

		private MonthFormatter(@NotNull String pattern) {
			formatter = DateTimeFormatter.ofPattern(pattern);
		}

		/** NIL gives Text.NIL. */
		@NotNull
		public Text format(@NotNull Month month) {
			return month.isNIL() ? Text.NIL : Text.valueOf(formatter.format(month.toYearMonth()));
		}
	}

	private final String pattern;
	private final DateFormatter dateFormat;
	private final MonthFormatter monthFormat;

	UIDateFormat(@NotNull String pattern) {
		this.pattern = pattern;
		this.dateFormat = new DateFormatter(pattern);
		this.monthFormat = new MonthFormatter(pattern.replaceFirst("dd[./-]", "").replaceFirst("[./-]dd", ""));
	}

	@NotNull
	public MonthFormatter getMonthFormat() {
		return monthFormat;
	}

	@NotNull
	public DateFormatter getDateFormat() {
		return dateFormat;
	}

	/** The pattern, e.g. "dd.MM.yyyy", shown to the user. */
	@Override
	public String toString() {
		return pattern;
	}
}

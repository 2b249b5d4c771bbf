package com.calnolio.lisa.time;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Formats days with a {@link DateTimeFormatter} pattern.
 */
public final class PeriodFormatter {

	private PeriodFormatter() {
	}

	/**
	 * Formats the given day with the pattern (letters as in {@link DateTimeFormatter}).
	 */
	@NotNull
	public static String format(@NotNull String pattern, @NotNull Day day) {
		return DateTimeFormatter.ofPattern(pattern, Locale.ROOT).format(day.toLocalDate());
	}
}

package com.calnolio.lisa.time;

import org.jetbrains.annotations.NotNull;

/**
 * Creates months, also from the number made by {@link Month#toPersistent()} (year * 100 + month
 * of year, e.g. 202403 for March 2024).
 */
public final class MonthFactory {

	private MonthFactory() {
	}

	@NotNull
	public static Month createMonth(int persistentMonth) throws WrongDateException {
		return createMonth(persistentMonth / 100, persistentMonth % 100);
	}

	/**
	 * Reads a month as {@link Month#makePersistent()} writes it ("M202403"), or the number of
	 * {@link Month#toPersistent()} as text ("202403").
	 *
	 * @throws WrongDateException if the text is neither
	 */
	@NotNull
	public static Month createMonth(@NotNull String persistentMonth) throws WrongDateException {
		String digits = persistentMonth.startsWith("M") ? persistentMonth.substring(1) : persistentMonth;
		if (digits.length() != 6 || !digits.chars().allMatch(Character::isDigit)) {
			throw new WrongDateException("no valid month: " + persistentMonth);
		}
		return createMonth(Integer.parseInt(digits));
	}

	/**
	 * @param monthOfYear 1 (January) to 12 (December)
	 */
	@NotNull
	public static Month createMonth(int year, int monthOfYear) throws WrongDateException {
		if (monthOfYear < 1 || monthOfYear > 12 || year < 0 || year > 9999) {
			throw new WrongDateException("no valid month: year " + year + ", month " + monthOfYear);
		}
		return new Month(year, monthOfYear);
	}
}

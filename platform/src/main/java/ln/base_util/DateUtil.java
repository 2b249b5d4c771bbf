/*
 * Reads single date fields through a fresh Calendar in the default time zone and locale.
 */
package ln.base_util;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

/**
 * Fields of a java.util.Date in the default time zone.
 */
public final class DateUtil {

	private DateUtil() {
	}

	public static int getYear(@NotNull java.util.Date date) {
		return calendar(date).get(Calendar.YEAR);
	}

	/**
	 * 1 to 12.
	 */
	public static int getMonthOfYear(@NotNull java.util.Date date) {
		// Calendar.MONTH counts from 0, so January gives 0 + 1 = 1.
		return calendar(date).get(Calendar.MONTH) + 1;
	}

	public static int getDayOfMonth(@NotNull java.util.Date date) {
		return calendar(date).get(Calendar.DAY_OF_MONTH);
	}

	private static Calendar calendar(java.util.Date date) {
		// A new Calendar on each call, so nothing is shared between calls or threads.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}

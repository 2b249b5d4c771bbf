package ln.base_data.time;

import java.time.LocalTime;
import java.time.Year;
import java.time.format.DateTimeParseException;

import ln.base_data.locale.parse.Parser;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.base_data.time.point.MonthDay;
import ln.base_data.time.point.TimeOfDay;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.parsers.YearMonthDayParserResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversions between the time values and their stored (legacy) forms.
 */
public final class TimeUtil {

	private TimeUtil() {
	}

	/**
	 * @throws IllegalStateException for NIL
	 */
	@NotNull
	public static java.sql.Date createSQLDate(@NotNull Date date) {
		return java.sql.Date.valueOf(date.toLocalDate());
	}

	/**
	 * @throws java.time.DateTimeException where the day doesn't exist in that year (29 February)
	 */
	@NotNull
	public static Date createDate(int year, @NotNull MonthDay monthDay) {
		return Date.valueOf(year, monthDay.getMonth(), monthDay.getDay());
	}

	/**
	 * A stored timestamp (milliseconds since 1970 UTC) as UTC.
	 */
	@NotNull
	public static UTC legacyLongToUTC(long epochMillis) {
		return UTC.valueOf(epochMillis);
	}

	@NotNull
	public static UTC legacyLongToUTC(@Nullable Long epochMillis) {
		return epochMillis == null ? UTC.NIL : UTC.valueOf(epochMillis);
	}

	public static long legacyUTCToLong(@NotNull UTC utc) {
		return utc.getEpochMillis();
	}

	/**
	 * Seconds since midnight; 0 for NIL.
	 */
	public static int getTotalSeconds(@NotNull TimeOfDay time) {
		return time.isNIL() ? 0 : time.getTotalSeconds();
	}

	/** The duration of the given seconds. */
	@NotNull
	public static ln.base_data.time.period.Time getTimeByTotalSeconds(long totalSeconds) {
		return ln.base_data.time.period.Time.valueOf(totalSeconds);
	}

	/**
	 * The time the given number of seconds after midnight, within one day (wrapping past 24 hours).
	 */
	@NotNull
	public static TimeOfDay getTimeOfDayByTotalSeconds(long totalSeconds) {
		return TimeOfDay.valueOf(LocalTime.ofSecondOfDay(Math.floorMod(totalSeconds, 24L * 60 * 60)));
	}

	@NotNull
	public static TimeOfDay getTimeOfDayByTotalSeconds(@Nullable Long totalSeconds) {
		return totalSeconds == null ? TimeOfDay.NIL : getTimeOfDayByTotalSeconds(totalSeconds.longValue());
	}

	/**
	 * Reads "13:05" or "13:05:09"; null, blank or unreadable text gives NIL.
	 */
	@NotNull
	public static TimeOfDay parseTimeOfDay(@Nullable String text) {
		if (text == null || text.isBlank()) {
			return TimeOfDay.NIL;
		}
		try {
			return TimeOfDay.valueOf(LocalTime.parse(text.trim().length() == 4 ? "0" + text.trim() : text.trim()));
		} catch (DateTimeParseException e) {
			return TimeOfDay.NIL;
		}
	}

	/** The time the text stands for in the parser's format; null, or text not in the format, gives NIL. */
	@NotNull
	public static TimeOfDay parseTimeOfDay(@Nullable String text, @NotNull Parser<TimeOfDay> parser) {
		TimeOfDay time = text == null ? null : parser.parse(text);
		return time == null ? TimeOfDay.NIL : time;
	}

	/** The day the text stands for in the parser's format; null, or text not in the format, gives NIL. */
	@NotNull
	public static Date parseDate(@Nullable String text, @NotNull Parser<YearMonthDayParserResult> parser) {
		YearMonthDayParserResult result = text == null ? null : parser.parse(text);
		return result == null || result.getDay() == 0 ? Date.NIL : Date.valueOf(result.getYear(), result.getMonth(), result.getDay());
	}

	/** The month the text stands for in the parser's format; null, or text not in the format, gives NIL. */
	@NotNull
	public static Month parseMonth(@Nullable String text, @NotNull Parser<YearMonthDayParserResult> parser) {
		YearMonthDayParserResult result = text == null ? null : parser.parse(text);
		return result == null ? Month.NIL : Month.valueOf(result.getYear(), result.getMonth());
	}

	@NotNull
	public static Month getFirstMonthOfCurrentYear() {
		return Month.valueOf(Year.now().getValue(), 1);
	}

	@NotNull
	public static Month getLastMonthOfCurrentYear() {
		return Month.valueOf(Year.now().getValue(), 12);
	}
}

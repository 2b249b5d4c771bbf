/*
 * Holds a ready parser that turns an H:mm:ss text into a TimeOfDay, or null where it fails.
 */
package ln.base_data.time.period.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.locale.parse.Parser;
import ln.base_data.time.point.TimeOfDay;

/**
 * Parsers of times of day.
 */
public final class TimeParsers {

	private static final Pattern HMS = Pattern.compile("\\s*(\\d{1,2}):(\\d{2}):(\\d{2})\\s*");

	/** A time as H:mm:ss or HH:mm:ss, e.g. 13:05:09. */
	public static final Parser<TimeOfDay> HOUR_MINUTE_SECOND = text -> {
		Matcher m = HMS.matcher(text);
		if (!m.matches()) {
			return null;
		}
		int hour = Integer.parseInt(m.group(1));
		int minute = Integer.parseInt(m.group(2));
		int second = Integer.parseInt(m.group(3));
		// The pattern lets 99:99:99 through, so the ranges are checked here; e.g. " 7:05:09 "
		// parses, while "24:00:00" and "7:5:09" give null.
		return hour > 23 || minute > 59 || second > 59 ? null : TimeOfDay.valueOf(hour, minute, second);
	};

	private TimeParsers() {
	}
}

package ln.base_data.time.period.formats;

import java.time.format.DateTimeFormatter;

import ln.base_data.text.Text;
import ln.base_data.time.point.TimeOfDay;

import org.jetbrains.annotations.NotNull;

/**
 * Fixed ways of writing a time of day.
 */
public enum TimeFormats {
	/** 13:05 */
	HH_MM("HH:mm"),
	/** 13:05:09 and, where there are any, the milliseconds (13:05:09.120) or nanoseconds. */
	HH_MM_SS_and_mmm_or_nano(null);

	private final DateTimeFormatter formatter;

	TimeFormats(String pattern) {
		formatter = pattern == null ? null : DateTimeFormatter.ofPattern(pattern);
	}

	/**
	 * NIL gives Text.NIL.
	 */
	@NotNull
	public Text format(@NotNull TimeOfDay time) {
		if (time.isNIL()) {
			return Text.NIL;
		}
		if (formatter != null) {
			return Text.valueOf(formatter.format(time.toLocalTime()));
		}
		// LocalTime.toString leaves out zero seconds; this format always shows them.
		String s = time.toLocalTime().toString();
		return Text.valueOf(s.length() == 5 ? s + ":00" : s);
	}
}

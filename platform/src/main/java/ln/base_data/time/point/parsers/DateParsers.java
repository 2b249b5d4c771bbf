/*
 * Holds parsers that turn text into a YearMonthDayParserResult and return null for text they don't
 * accept.
 */
package ln.base_data.time.point.parsers;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.locale.parse.Parser;

/**
 * Parsers of dates.
 */
public final class DateParsers {

	private static final Pattern ISO_DATE = Pattern.compile("\\s*(\\d{4})-(\\d{2})-(\\d{2})\\s*");

	/** An existing day as yyyy-MM-dd, e.g. 2024-01-31. */
	public static final Parser<YearMonthDayParserResult> ISO8601 = text -> {
		// matches() needs the whole text to fit the pattern, with blanks allowed only around it.
		Matcher m = ISO_DATE.matcher(text);
		if (!m.matches()) {
			return null;
		}
		int year = Integer.parseInt(m.group(1));
		int month = Integer.parseInt(m.group(2));
		int day = Integer.parseInt(m.group(3));
		try {
			// The LocalDate is built only to check that the day exists. For example, 2023-02-29
			// throws DateTimeException and gives null, while 2024-02-29 passes.
			LocalDate.of(year, month, day);
		} catch (DateTimeException e) {
			return null;
		}
		return new YearMonthDayParserResult(year, month, day);
	};

	private DateParsers() {
	}
}

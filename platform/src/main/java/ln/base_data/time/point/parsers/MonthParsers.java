package ln.base_data.time.point.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.locale.parse.Parser;

/**
 * Parsers of months.
 */
public final class MonthParsers {

	private static final Pattern ISO_MONTH = Pattern.compile("\\s*(\\d{4})-(\\d{2})\\s*");

	/** A month as yyyy-MM, e.g. 2024-01; the result has no day. */
	public static final Parser<YearMonthDayParserResult> ISO8601_MONTH = text -> {
		Matcher m = ISO_MONTH.matcher(text);
		if (!m.matches()) {
			return null;
		}
		int month = Integer.parseInt(m.group(2));
		return month < 1 || month > 12 ? null : new YearMonthDayParserResult(Integer.parseInt(m.group(1)), month, 0);
	};

	private MonthParsers() {
	}
}

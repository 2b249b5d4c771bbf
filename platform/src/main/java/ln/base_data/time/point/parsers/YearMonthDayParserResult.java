package ln.base_data.time.point.parsers;

import java.util.Objects;

/**
 * A date read from text: year and month, and the day where the format has one (0 where not).
 */
public final class YearMonthDayParserResult {

	private final int year;
	private final int month;
	private final int day;

	public YearMonthDayParserResult(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	/** 0 where the text had no day. */
	public int getDay() {
		return day;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof YearMonthDayParserResult && ((YearMonthDayParserResult) o).year == year
				&& ((YearMonthDayParserResult) o).month == month && ((YearMonthDayParserResult) o).day == day;
	}

	@Override
	public int hashCode() {
		return Objects.hash(year, month, day);
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d", year, month, day);
	}
}

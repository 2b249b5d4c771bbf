package com.calnolio.lisa.time;

import java.time.YearMonth;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A month of a year. Months are equal, hash and order by year and month; stepping by months
 * crosses years (December 2023 plus one is January 2024).
 */
public class Month extends MonthRange implements SinglePeriod {

	private static final long serialVersionUID = 1L;

	public static final Periodicity periodicity = Periodicity.MONTH_PERIODICITY;

	private static final String[] NAMES = {"Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August",
			"September", "Oktober", "November", "Dezember"};

	private final int year;
	private final int month;

	/**
	 * @param monthOfYear 1 (January) to 12 (December)
	 */
	public Month(int year, int monthOfYear) {
		if (monthOfYear < 1 || monthOfYear > 12) {
			throw new IllegalArgumentException("month of year out of range: " + monthOfYear);
		}
		this.year = year;
		this.month = monthOfYear;
	}

	@NotNull
	public static Month create(int year, int monthOfYear) {
		return new Month(year, monthOfYear);
	}

	/** Inverse of index(). */
	@NotNull
	static Month ofIndex(int index) {
		return new Month(Math.floorDiv(index, 12), Math.floorMod(index, 12) + 1);
	}

	/** Months since January of year 0. */
	int index() {
		return year * 12 + month - 1;
	}

	@NotNull
	static Month min(@NotNull Month a, @NotNull Month b) {
		return a.index() <= b.index() ? a : b;
	}

	@NotNull
	static Month max(@NotNull Month a, @NotNull Month b) {
		return a.index() >= b.index() ? a : b;
	}

	@Override
	boolean isMonthBased() {
		return true;
	}

	/** The month as year * 100 + month of year; {@link MonthFactory#createMonth(int)} reverses it. */
	public int toPersistent() {
		return year * 100 + month;
	}

	public int getYear() {
		return year;
	}

	/** 1 (January) to 12 (December). */
	public int getMonthOfYear() {
		return month;
	}

	/** The month offset months later (earlier if negative), across years. */
	@NotNull
	public Month createMonth(int offset) {
		return ofIndex(index() + offset);
	}

	@NotNull
	public Month createPeriod(int offset) {
		return createMonth(offset);
	}

	@NotNull
	public Month getMonth(int offset) {
		return createMonth(offset);
	}

	/** Months from other to this one: March minus January is 2. */
	public int subtract(@NotNull Month other) {
		return index() - other.index();
	}

	public boolean before(@NotNull Month other) {
		return index() < other.index();
	}

	public boolean after(@NotNull Month other) {
		return index() > other.index();
	}

	public int getDayCount() {
		return YearMonth.of(year, month).lengthOfMonth();
	}

	/** The number of the last day, 28 to 31. */
	public int getLastDayOfMonth() {
		return getDayCount();
	}

	/** index 0 is the first day. */
	@NotNull
	public Day getDayAt(int index) {
		if (index < 0 || index >= getDayCount()) {
			throw new IndexOutOfBoundsException("day index " + index + " in " + this);
		}
		return new Day(year, month, index + 1);
	}

	@NotNull
	@Override
	public Day getFirstDay() {
		return new Day(year, month, 1);
	}

	@NotNull
	@Override
	public Day getLastDay() {
		return new Day(year, month, getDayCount());
	}

	@NotNull
	@Override
	public Month getFirstMonth() {
		return this;
	}

	@NotNull
	@Override
	public Month getLastMonth() {
		return this;
	}

	@Override
	public int getMonthCount() {
		return 1;
	}

	@Override
	public int getPeriodCount() {
		return 1;
	}

	@NotNull
	@Override
	public Month getPeriodAt(int index) {
		if (index != 0) {
			throw new IndexOutOfBoundsException("index " + index);
		}
		return this;
	}

	@NotNull
	@Override
	public Periodicity getPeriodicity() {
		return periodicity;
	}

	/** The quarter of the given year that holds this month. */
	@NotNull
	public MonthRange toQuarter(@NotNull DeviantYear year) {
		return year.getQuarterPeriodicity().convertPeriod(toMonthRange());
	}

	@NotNull
	@Override
	public String getName() {
		return NAMES[month - 1] + " " + year;
	}

	/** The range from this month to the other (in whichever order they are). */
	@NotNull
	public MonthRange join(@NotNull Month other) {
		return other.before(this) ? new MonthRange(other, this) : new MonthRange(this, other);
	}

	/** The month written as numbers with a two-digit year, e.g. "03.24". */
	@NotNull
	public String getNumericName() {
		return String.format("%02d.%02d", month, year % 100);
	}

	/** The month written as numbers, e.g. "03.2024". */
	@NotNull
	public String getLongNumericName() {
		return String.format("%02d.%04d", month, year);
	}

	@NotNull
	@Override
	public String getShortName() {
		return String.format("%02d/%04d", month, year);
	}

	@NotNull
	public Data getNameData() {
		return Text.safeValueOf(getName());
	}

	@NotNull
	public Data toData() {
		return Text.safeValueOf(getName());
	}

	@NotNull
	public Data toData(@NotNull DataFormatContext dataFormatContext) {
		return toData();
	}

	@NotNull
	@Override
	public String makePersistent() {
		return String.format("M%04d%02d", year, month);
	}

	public int compareTo(@NotNull Month other) {
		return Integer.compare(index(), other.index());
	}

	@Override
	public int compareTo(@NotNull Period o) {
		return o instanceof Month ? compareTo((Month) o) : super.compareTo(o);
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof Month && ((Month) o).year == year && ((Month) o).month == month;
	}

	@Override
	public final int hashCode() {
		return index();
	}

	@Override
	public String toString() {
		return getShortName();
	}
}

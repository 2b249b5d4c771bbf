/*
 * Wraps a java.time YearMonth as an ordered data value with a NIL instance. Arithmetic goes
 * through plusMonths and minusMonths, so steps cross year ends, and each month maps to its first
 * and last Date. The Type also turns a Date into its month and stores the ISO year-month text.
 */
package ln.base_data.time.point;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.time.period.Months;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A month of a year.
 */
public final class Month extends AbstractNaturalOrderedData<Month> {

	private static final long serialVersionUID = 1L;

	public static final Month NIL = new Month(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final YearMonth value;

	private Month(ValueType valueType) {
		super(valueType);
		value = null;
	}

	private Month(YearMonth value) {
		this.value = value;
	}

	@NotNull
	public static Month valueOf(int year, int month) {
		// YearMonth.of throws DateTimeException for a month outside 1 to 12.
		return new Month(YearMonth.of(year, month));
	}

	@NotNull
	public static Month create(int year, int month) {
		return valueOf(year, month);
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static Month valueOf(@Nullable YearMonth month) {
		return month == null ? NIL : new Month(month);
	}

	@NotNull
	public static Month current() {
		return new Month(YearMonth.now());
	}

	@NotNull
	public YearMonth toYearMonth() {
		// Every getter and step goes through here, so on NIL they throw instead of dereferencing
		// the null value.
		if (isNIL()) {
			throw new IllegalStateException("NIL is no month");
		}
		return value;
	}

	public int getYear() {
		return toYearMonth().getYear();
	}

	/**
	 * 1 to 12.
	 */
	public int getMonth() {
		return toYearMonth().getMonthValue();
	}

	public int getMonthOfYear() {
		return getMonth();
	}

	@NotNull
	public Month add(@NotNull Months months) {
		// Negative counts step back; e.g. January 2024 plus -1 month gives December 2023.
		return new Month(toYearMonth().plusMonths(months.getPeriodLength()));
	}

	@NotNull
	public Month next() {
		// Steps over the year end, e.g. December 2024 gives January 2025.
		return new Month(toYearMonth().plusMonths(1));
	}

	@NotNull
	public Month previous() {
		return new Month(toYearMonth().minusMonths(1));
	}

	@NotNull
	public Date getFirstDayOfMonth() {
		return Date.valueOf(toYearMonth().atDay(1));
	}

	@NotNull
	public Date getLastDayOfMonth() {
		// atEndOfMonth knows leap years, e.g. February 2024 ends on the 29th and February 2023 on
		// the 28th.
		return Date.valueOf(toYearMonth().atEndOfMonth());
	}

	public boolean isBefore(@NotNull Month other) {
		return toYearMonth().isBefore(other.toYearMonth());
	}

	public boolean isAfter(@NotNull Month other) {
		return toYearMonth().isAfter(other.toYearMonth());
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Month that) {
		return value.equals(that.value);
	}

	@Override
	protected int hashCodeNotNIL() {
		return value.hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull Month that) {
		return value.compareTo(that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// The month's name follows the context's locale, e.g. "January 2024" in English; the
		// pattern itself is fixed.
		return Text.safeValueOf(value.format(DateTimeFormatter.ofPattern("MMMM yyyy", context.getLocale())));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Month> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(101, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Monat");
		}

		/** A day is taken as its month. */
		@NotNull
		@Override
		public Month convert(@NotNull ln.base_data.Data data) {
			// A NIL Date skips this branch and, like any other data, is left to the inherited
			// conversion.
			if (data instanceof Date && !data.isNIL()) {
				return ((Date) data).getMonthOfDate();
			}
			return super.convert(data);
		}

		@Override
		protected String encodeNotNIL(Month data) {
			// YearMonth.toString gives yyyy-MM, e.g. 2024-01, which YearMonth.parse in
			// decodeNotNIL reads back.
			return data.value.toString();
		}

		@Override
		protected Month decodeNotNIL(String data) {
			return new Month(YearMonth.parse(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

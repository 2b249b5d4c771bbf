package ln.base_data.time.point;

import ln.base_data.InvalidDataException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.time.period.Days;
import ln.base_data.time.period.Months;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A calendar day.
 */
public final class Date extends AbstractNaturalOrderedData<Date> implements ln.base_data.time.TimeStampData<Date> {

	private static final long serialVersionUID = 1L;

	public static final Date NIL = new Date(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final LocalDate value;

	private Date(ValueType valueType) {
		super(valueType);
		value = null;
	}

	private Date(LocalDate value) {
		this.value = value;
	}

	/**
	 * How a date is written: in the context's pattern or language, or as the JDBC escape for a date
	 * literal that a statement holds ({d 'yyyy-mm-dd'}).
	 */
	public enum Format {
		LOCALE, JDBC;

		@NotNull
		public String format(@NotNull LocalDate date, @NotNull DataFormatContext context) {
			return this == JDBC ? "{d '" + date + "'}" : context.getDatePattern() != null ? DateTimeFormatter.ofPattern(context.getDatePattern()).format(date)
					: DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(context.getLocale()).format(date);
		}
	}

	public static final Format JDBC = Format.JDBC;

	/**
	 * @throws java.time.DateTimeException for a day that doesn't exist
	 */
	@NotNull
	public static Date valueOf(int year, int month, int day) {
		return new Date(LocalDate.of(year, month, day));
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static Date valueOf(@Nullable LocalDate date) {
		return date == null ? NIL : new Date(date);
	}

	@NotNull
	public static Date today() {
		return new Date(LocalDate.now());
	}

	@NotNull
	public LocalDate toLocalDate() {
		checkNotNIL();
		return value;
	}

	public int getYear() {
		return toLocalDate().getYear();
	}

	/**
	 * 1 to 12.
	 */
	public int getMonth() {
		return toLocalDate().getMonthValue();
	}

	public int getMonthOfYear() {
		return getMonth();
	}

	public int getDay() {
		return toLocalDate().getDayOfMonth();
	}

	/**
	 * The date as the number yyyymmdd (20240131 for 31 January 2024), the integer form that
	 * LisaTimeLegacyUtil.decodeDayToDate reads back.
	 */
	public int getDateAsInteger() {
		return getYear() * 10000 + getMonth() * 100 + getDay();
	}

	public int getDayOfMonth() {
		return getDay();
	}

	@NotNull
	public Date add(@NotNull Days days) {
		return new Date(toLocalDate().plusDays(days.getPeriodLength()));
	}

	@NotNull
	public Date add(@NotNull Months months) {
		return new Date(toLocalDate().plusMonths(months.getPeriodLength()));
	}

	@NotNull
	public Date subtract(@NotNull Days days) {
		return new Date(toLocalDate().minusDays(days.getPeriodLength()));
	}

	public boolean isBefore(@NotNull Date other) {
		return toLocalDate().isBefore(other.toLocalDate());
	}

	public boolean isAfter(@NotNull Date other) {
		return toLocalDate().isAfter(other.toLocalDate());
	}

	@NotNull
	public Month getMonthOfDate() {
		return Month.valueOf(getYear(), getMonth());
	}

	@NotNull
	public Date getLastDayOfMonth() {
		LocalDate d = toLocalDate();
		return new Date(d.withDayOfMonth(d.lengthOfMonth()));
	}

	/** The day after this one. */
	@NotNull
	public Date next() {
		return new Date(toLocalDate().plusDays(1));
	}

	/** The day before this one. */
	@NotNull
	public Date previous() {
		return new Date(toLocalDate().minusDays(1));
	}

	@NotNull
	public Date addMonths(@NotNull Months months) {
		return add(months);
	}

	/** The day of the week as java.util.Calendar numbers it (Calendar.SUNDAY = 1 ... Calendar.SATURDAY = 7). */
	public int getGregorianDayInWeek() {
		return toLocalDate().getDayOfWeek().getValue() % 7 + 1;
	}

	/** The Sunday of the week (Monday to Sunday) holding this day. */
	@NotNull
	public Date getLastDayOfCurrentWeek() {
		return new Date(toLocalDate().with(java.time.temporal.TemporalAdjusters.nextOrSame(java.time.DayOfWeek.SUNDAY)));
	}

	private static final String[] DAY_NAMES = { "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag" };

	/** The name of the weekday, shown in the reader's language. */
	@NotNull
	public ln.base_data.i18n.UIText getDayAsText() {
		return ln.base_data.i18n.UIText.DE(DAY_NAMES[toLocalDate().getDayOfWeek().getValue() - 1]);
	}

	private void checkNotNIL() {
		if (isNIL()) {
			throw new IllegalStateException("NIL is no day");
		}
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Date that) {
		return value.equals(that.value);
	}

	@Override
	protected int hashCodeNotNIL() {
		return value.hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull Date that) {
		return value.compareTo(that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(context.getDateFormat().format(value, context));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Date> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(100, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Datum");
		}

		@Override
		protected String encodeNotNIL(Date data) {
			return data.value.toString();
		}

		@Override
		protected Date decodeNotNIL(String data) {
			return new Date(LocalDate.parse(data));
		}

		/**
		 * Reads a date as the context writes it (in its pattern, else the locale's medium or short form; or yyyy-mm-dd).
		 *
		 * @throws InvalidDataException if the text is no date; an empty text gives NIL
		 */
		@NotNull
		public Date parse(@NotNull Text text, @NotNull DataFormatContext context) throws InvalidDataException {
			String s = text.isNIL() ? "" : text.stringValue().trim();
			if (s.isEmpty()) {
				return NIL;
			}
			java.util.List<DateTimeFormatter> formats = context.getDateFormat() == Format.JDBC ? java.util.List.of(DateTimeFormatter.ISO_LOCAL_DATE)
					: context.getDatePattern() != null ? java.util.List.of(DateTimeFormatter.ofPattern(context.getDatePattern()), DateTimeFormatter.ISO_LOCAL_DATE)
					: java.util.List.of(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(context.getLocale()),
							DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(context.getLocale()), DateTimeFormatter.ISO_LOCAL_DATE);
			for (DateTimeFormatter format : formats) {
				try {
					return new Date(LocalDate.parse(s, format));
				} catch (java.time.format.DateTimeParseException e) {
					// try the next form
				}
			}
			throw new InvalidDataException("not a date: " + s);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

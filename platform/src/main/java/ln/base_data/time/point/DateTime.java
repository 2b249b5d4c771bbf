/*
 * Wraps a LocalDateTime with no zone as an ordered data value, or the NIL that holds none. It
 * builds from a Date and a TimeOfDay, splits back into them, and turns into UTC points by reading
 * the value in the system's default zone. Formatting and parse share one formatter built from the
 * context, and the Type stores the ISO text of LocalDateTime.
 */
package ln.base_data.time.point;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A day and a time of day, without time zone.
 */
public final class DateTime extends AbstractNaturalOrderedData<DateTime> implements ln.base_data.time.TimeStampData<DateTime> {

	private static final long serialVersionUID = 1L;

	public static final DateTime NIL = new DateTime(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final LocalDateTime value;

	private DateTime(ValueType valueType) {
		super(valueType);
		value = null;
	}

	private DateTime(LocalDateTime value) {
		this.value = value;
	}

	/**
	 * The earliest and latest values with a four-digit year: midnight of 1 January of year 1 and
	 * the last nanosecond of 31 December 9999.
	 */
	public static final DateTime FIRST = new DateTime(LocalDateTime.of(1, 1, 1, 0, 0));
	public static final DateTime LAST = new DateTime(LocalDateTime.of(9999, 12, 31, 23, 59, 59, 999_999_999));

	@NotNull
	public static DateTime now() {
		return new DateTime(LocalDateTime.now());
	}

	/**
	 * NIL if either part is NIL.
	 */
	@NotNull
	public static DateTime valueOf(@NotNull Date date, @NotNull TimeOfDay time) {
		// The NIL check comes first because Date.toLocalDate throws for a NIL Date.
		return date.isNIL() || time.isNIL() ? NIL : new DateTime(LocalDateTime.of(date.toLocalDate(), time.toLocalTime()));
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static DateTime valueOf(@Nullable LocalDateTime dateTime) {
		return dateTime == null ? NIL : new DateTime(dateTime);
	}

	@NotNull
	public LocalDateTime toJavaLocalDateTime() {
		if (isNIL()) {
			throw new IllegalStateException("NIL is no time");
		}
		return value;
	}

	@NotNull
	public Date getDate() {
		// Unlike toJavaLocalDateTime, these give NIL parts for NIL instead of throwing.
		return isNIL() ? Date.NIL : Date.valueOf(value.toLocalDate());
	}

	@NotNull
	public TimeOfDay getTimeOfDay() {
		return isNIL() ? TimeOfDay.NIL : TimeOfDay.valueOf(value.toLocalTime());
	}

	/**
	 * This time in the system's time zone as UTC.
	 */
	@NotNull
	public UTC toUTC() {
		// atZone moves a local time in a daylight-saving gap later by the gap's length and puts
		// one in an overlap at the earlier offset; toEpochMilli drops anything below a
		// millisecond.
		return isNIL() ? UTC.NIL : UTC.valueOf(toJavaLocalDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	/** This time in the system's time zone as a UTC point with milliseconds; NIL for NIL. */
	@NotNull
	public UTC_MS toUtcMS() {
		return isNIL() ? UTC_MS.NIL : UTC_MS.valueOf(toJavaLocalDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	public boolean isBefore(@NotNull DateTime other) {
		// Throws IllegalStateException when either side is NIL, through toJavaLocalDateTime.
		return toJavaLocalDateTime().isBefore(other.toJavaLocalDateTime());
	}

	public boolean isAfter(@NotNull DateTime other) {
		return toJavaLocalDateTime().isAfter(other.toJavaLocalDateTime());
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(DateTime that) {
		return value.equals(that.value);
	}

	@Override
	protected int hashCodeNotNIL() {
		return value.hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull DateTime that) {
		return value.compareTo(that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(formatter(context).format(value));
	}

	/** The point in time as the context shows it (e.g. 19.12.2026 08:00:00). */
	@NotNull
	public static DateTime parse(@NotNull String text, @NotNull DataFormatContext context) {
		// Accepts only text in exactly the context's form and throws DateTimeParseException
		// otherwise; it never yields NIL.
		return new DateTime(LocalDateTime.parse(text, formatter(context)));
	}

	private static DateTimeFormatter formatter(DataFormatContext context) {
		// Without a date pattern, the locale's medium date and time are used. With one, the
		// pattern is followed by a space and the locale's medium time, since appendLocalized with
		// a null date style adds only the time.
		DateTimeFormatter format = context.getDatePattern() == null ? DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
				: new DateTimeFormatterBuilder().appendPattern(context.getDatePattern() + " ").appendLocalized(null, FormatStyle.MEDIUM).toFormatter();
		return format.withLocale(context.getLocale());
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<DateTime> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(102, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Datum und Uhrzeit");
		}

		@Override
		protected String encodeNotNIL(DateTime data) {
			// LocalDateTime.toString leaves out zero seconds and nanos (e.g. 2026-12-19T08:00),
			// and LocalDateTime.parse in decodeNotNIL reads each of its forms back.
			return data.value.toString();
		}

		@Override
		protected DateTime decodeNotNIL(String data) {
			return new DateTime(LocalDateTime.parse(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

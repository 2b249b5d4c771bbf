/*
 * Wraps a point in time as milliseconds since the epoch, with NIL for "no value" and FIRST and
 * LAST at the two ends of the long range. The epoch-based getters throw on NIL. toLocalDateTime
 * instead maps NIL to DateTime.NIL and the two ends to DateTime's own ends. getDate, getTimeOfDay
 * and formatting all go through that local view in the system time zone. The nested Type stores
 * the millisecond count as decimal text and can convert a Date or DateTime into a UTC.
 */
package ln.base_data.time.point;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A point in time, held as milliseconds since 1970-01-01T00:00Z.
 */
public final class UTC extends AbstractNaturalOrderedData<UTC> {

	private static final long serialVersionUID = 1L;

	public static final UTC NIL = new UTC(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final long value;

	private UTC(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private UTC(long value) {
		this.value = value;
	}

	/**
	 * These are declared after NIL and TYPE, so they are created after them. FIRST sorts before
	 * and LAST after every other value, because compareToNotNIL compares the raw counts.
	 */
	public static final UTC FIRST = new UTC(Long.MIN_VALUE);
	public static final UTC LAST = new UTC(Long.MAX_VALUE);

	@NotNull
	public static UTC now() {
		return new UTC(System.currentTimeMillis());
	}

	@NotNull
	public static UTC valueOf(long epochMillis) {
		return new UTC(epochMillis);
	}

	public long getEpochMillis() {
		if (isNIL()) {
			throw new IllegalStateException("NIL is no point in time");
		}
		return value;
	}

	@NotNull
	/** The same as getEpochMillis, in the name of java.time. */
	public long toEpochMillis() {
		return getEpochMillis();
	}

	public Instant toInstant() {
		return Instant.ofEpochMilli(getEpochMillis());
	}

	/**
	 * This point in time as day and time in the system's time zone; FIRST and LAST give
	 * DateTime.FIRST and DateTime.LAST.
	 */
	@NotNull
	public DateTime toLocalDateTime() {
		if (isNIL()) {
			return DateTime.NIL;
		}
		if (value == Long.MIN_VALUE) {
			return DateTime.FIRST;
		}
		if (value == Long.MAX_VALUE) {
			return DateTime.LAST;
		}
		// The result depends on the JVM's default zone, so the same UTC can give different days on
		// differently set-up machines. For example, 0 ms is 1970-01-01T01:00 in a zone at UTC+1.
		return DateTime.valueOf(LocalDateTime.ofInstant(toInstant(), ZoneId.systemDefault()));
	}

	@NotNull
	public Date getDate() {
		return toLocalDateTime().getDate();
	}

	@NotNull
	public TimeOfDay getTimeOfDay() {
		return toLocalDateTime().getTimeOfDay();
	}

	public boolean isBefore(@NotNull UTC other) {
		// Both sides go through getEpochMillis, so either side being NIL throws
		// IllegalStateException.
		return getEpochMillis() < other.getEpochMillis();
	}

	public boolean isAfter(@NotNull UTC other) {
		return getEpochMillis() > other.getEpochMillis();
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(UTC that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Long.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull UTC that) {
		return Long.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Formatting uses the local view, so the text shows the system zone's day and time, not
		// UTC.
		return Text.safeValueOf(toLocalDateTime().format(context).toString());
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<UTC> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(104, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Zeitpunkt");
		}

		/** A day (its start) or a day and time, in the system's time zone, as their point in time. */
		@NotNull
		@Override
		public UTC convert(@NotNull ln.base_data.Data data) {
			if (data instanceof Date && !data.isNIL()) {
				// A Date becomes the millisecond at its midnight in the system zone, by way of
				// DateTime.
				return DateTime.valueOf(((Date) data).toLocalDate().atStartOfDay()).toUTC();
			}
			if (data instanceof DateTime && !data.isNIL()) {
				return ((DateTime) data).toUTC();
			}
			// Any other data, including a NIL Date or DateTime, is left to the base conversion.
			return super.convert(data);
		}

		@Override
		protected String encodeNotNIL(UTC data) {
			return Long.toString(data.value);
		}

		@Override
		protected UTC decodeNotNIL(String data) {
			return new UTC(Long.parseLong(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

/*
 * Wraps a time of day as a count of nanoseconds since midnight, with NIL as the one "no value"
 * instance. Factories turn hours, minutes and seconds or a LocalTime into the count, and
 * toLocalTime turns it back. Every hour, minute, second and formatting accessor goes through
 * toLocalTime, so all of them throw on NIL. The nested Type writes the count as decimal text and
 * reads it back. NIL must be created before TYPE, because the Type constructor hands NIL to its
 * base class.
 */
package ln.base_data.time.point;

import java.time.LocalTime;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A time of day, held as nanoseconds since midnight.
 */
public final class TimeOfDay extends AbstractNaturalOrderedData<TimeOfDay> implements ln.base_data.time.TimeStampData<TimeOfDay> {

	private static final long serialVersionUID = 1L;

	public static final TimeOfDay NIL = new TimeOfDay(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final long value;

	private TimeOfDay(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private TimeOfDay(long value) {
		this.value = value;
	}

	/**
	 * Static fields start in text order, so ZERO and LAST exist only after NIL and TYPE. LAST is
	 * 23:59:59.999999999, that is 86,399,999,999,999 ns.
	 */
	public static final TimeOfDay ZERO = new TimeOfDay(0);
	public static final TimeOfDay LAST = new TimeOfDay(LocalTime.MAX.toNanoOfDay());

	@NotNull
	public static TimeOfDay valueOf(int hour, int minute, int second) {
		// LocalTime.of throws DateTimeException for out-of-range parts such as hour 24. For
		// example, 08:30:00 gives 30,600,000,000,000.
		return new TimeOfDay(LocalTime.of(hour, minute, second).toNanoOfDay());
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static TimeOfDay valueOf(@Nullable LocalTime time) {
		return time == null ? NIL : new TimeOfDay(time.toNanoOfDay());
	}

	@NotNull
	public LocalTime toLocalTime() {
		if (isNIL()) {
			throw new IllegalStateException("NIL is no time");
		}
		return LocalTime.ofNanoOfDay(value);
	}

	public int getHour() {
		return toLocalTime().getHour();
	}

	public int getMinute() {
		return toLocalTime().getMinute();
	}

	public int getSecond() {
		return toLocalTime().getSecond();
	}

	public int getTotalSeconds() {
		// For example, 01:02:03 gives 3723; the nanosecond part is dropped.
		return toLocalTime().toSecondOfDay();
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(TimeOfDay that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Long.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull TimeOfDay that) {
		return Long.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// LocalTime.toString leaves out zero seconds, so 08:30 prints as "08:30" but 08:30:15
		// prints as "08:30:15". The context is not used.
		return Text.safeValueOf(toLocalTime().toString());
	}

	/**
	 * Serialization hook: a deserialized NIL is swapped for the shared NIL, so it stays one
	 * instance.
	 */
	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<TimeOfDay> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(103, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Uhrzeit");
		}

		@Override
		protected String encodeNotNIL(TimeOfDay data) {
			// For example, 08:30 is stored as "30600000000000". decodeNotNIL reads it back with
			// Long.parseLong, which throws NumberFormatException on other text.
			return Long.toString(data.value);
		}

		@Override
		protected TimeOfDay decodeNotNIL(String data) {
			return new TimeOfDay(Long.parseLong(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

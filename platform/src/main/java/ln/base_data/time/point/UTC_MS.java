/*
 * Wraps a point in time as milliseconds since the epoch, like UTC but without FIRST and LAST. It
 * adds a split into a day and the milliseconds since that day's midnight. valueOf(Date, long) and
 * getTimeOfDayMS are inverses of each other, and both rest on the start of the day in the system
 * time zone. toEpochMillis throws on NIL, so every getter built on it does too, except
 * toLocalDateTime, which gives DateTime.NIL.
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
 * A point in time to the millisecond, held as milliseconds since 1970-01-01T00:00Z.
 */
public final class UTC_MS extends AbstractNaturalOrderedData<UTC_MS> {

	private static final long serialVersionUID = 1L;

	public static final UTC_MS NIL = new UTC_MS(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final long value;

	private UTC_MS(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private UTC_MS(long value) {
		this.value = value;
	}

	@NotNull
	public static UTC_MS now() {
		return new UTC_MS(System.currentTimeMillis());
	}

	@NotNull
	public static UTC_MS valueOf(long epochMillis) {
		return new UTC_MS(epochMillis);
	}

	/** The point in time of the day (in the system's time zone) at the given milliseconds after its midnight. */
	@NotNull
	public static UTC_MS valueOf(@NotNull Date date, long timeOfDayMS) {
		// atStartOfDay(ZoneId) picks the first valid instant of the day. The offset is real
		// elapsed time, so on a day whose clocks jump forward at 02:00, 10,800,000 ms lands at
		// 04:00 on the clock.
		return new UTC_MS(date.toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + timeOfDayMS);
	}

	/** The milliseconds since the midnight (in the system's time zone) of this point's day. */
	public long getTimeOfDayMS() {
		// toEpochMillis runs first and throws on NIL. The result is elapsed time, so with the same
		// clock jump, 04:00 gives 10,800,000, not 14,400,000.
		return toEpochMillis() - getDate().toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public long toEpochMillis() {
		if (isNIL()) {
			throw new IllegalStateException("NIL is no point in time");
		}
		return value;
	}

	@NotNull
	public Instant toInstant() {
		return Instant.ofEpochMilli(toEpochMillis());
	}

	/** This point in time as day and time in the system's time zone. */
	@NotNull
	public DateTime toLocalDateTime() {
		if (isNIL()) {
			return DateTime.NIL;
		}
		// The system's default zone decides the local day and time.
		return DateTime.valueOf(LocalDateTime.ofInstant(toInstant(), ZoneId.systemDefault()));
	}

	@NotNull
	public Date getDate() {
		return toLocalDateTime().getDate();
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(UTC_MS that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Long.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull UTC_MS that) {
		return Long.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(toLocalDateTime().format(context).toString());
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<UTC_MS> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(190, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Zeitpunkt (ms)");
		}

		@Override
		protected String encodeNotNIL(UTC_MS data) {
			// Stored as the plain decimal millisecond count, for example "0" for the epoch itself.
			return Long.toString(data.value);
		}

		@Override
		protected UTC_MS decodeNotNIL(String data) {
			return new UTC_MS(Long.parseLong(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

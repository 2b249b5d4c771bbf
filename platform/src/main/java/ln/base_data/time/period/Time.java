/*
 * Holds a signed count of seconds as an ordered data value with NIL and ZERO constants. The hours,
 * minutes and seconds getters split the count by integer division and remainder. The format joins
 * them as H:MM:SS with hours not wrapped at 24, and the Type encodes the raw count.
 */
package ln.base_data.time.period;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A duration in whole seconds, shown as hours, minutes and seconds.
 */
public final class Time extends AbstractNaturalOrderedData<Time> {

	private static final long serialVersionUID = 1L;

	public static final Time NIL = new Time(NIL_INSTANCE);
	public static final Type TYPE = new Type();
	public static final Time ZERO = new Time(0);

	private final long seconds;

	private Time(ValueType valueType) {
		super(valueType);
		seconds = 0;
	}

	private Time(long seconds) {
		this.seconds = seconds;
	}

	@NotNull
	public static Time valueOf(long totalSeconds) {
		return new Time(totalSeconds);
	}

	@NotNull
	public static Time valueOf(long hours, long minutes, long seconds) {
		// e.g. 1, 30, 15 gives 3600 + 1800 + 15 = 5415 seconds; the parts are not range-checked,
		// so 0, 90, 0 equals 1, 30, 0.
		return new Time(hours * 3600 + minutes * 60 + seconds);
	}

	public long getTotalSeconds() {
		return seconds;
	}

	public long getHours() {
		return seconds / 3600;
	}

	/** The minutes beyond the whole hours. */
	public int getMinutes() {
		// Drops the whole hours first, then divides; e.g. 5415 % 3600 = 1815, and 1815 / 60 = 30.
		return (int) (seconds % 3600 / 60);
	}

	/** The seconds beyond the whole minutes. */
	public int getSeconds() {
		return (int) (seconds % 60);
	}

	@NotNull
	public Time plus(@NotNull Time other) {
		// NIL acts as the neutral element: with either side NIL the other operand is returned
		// unchanged, and NIL plus NIL gives NIL.
		return isNIL() ? other : other.isNIL() ? this : new Time(seconds + other.seconds);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Time that) {
		return seconds == that.seconds;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Long.hashCode(seconds);
	}

	@Override
	protected int compareToNotNIL(@NotNull Time that) {
		return Long.compare(seconds, that.seconds);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Hours are not wrapped, so 90000 seconds give "25:00:00"; minutes and seconds are padded
		// to two digits.
		return Text.safeValueOf(String.format("%d:%02d:%02d", getHours(), getMinutes(), getSeconds()));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Time> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(196, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Dauer");
		}

		@Override
		protected String encodeNotNIL(Time data) {
			return Long.toString(data.seconds);
		}

		@Override
		protected Time decodeNotNIL(String data) {
			return new Time(Long.parseLong(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

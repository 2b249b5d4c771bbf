/*
 * Holds a closed span between two UTC points, or the shared NIL that has neither. valueOf and
 * tryValueOf are the only way in. Two NIL points give NIL, while a half-NIL pair or an end before
 * its start is refused, and an equal start and end make a one-point interval. Queries test the
 * bounds with isBefore and isAfter, so both ends count. Intervals sort by start, then end, and the
 * nested Type writes and reads them as two UTC codes joined by a slash.
 */
package ln.base_data.time.interval;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The time from a start to an end point (e.g. a membership's validity), both included.
 */
public final class UTC_Interval extends AbstractNaturalOrderedData<UTC_Interval> {

	private static final long serialVersionUID = 1L;

	/**
	 * NIL is declared before TYPE because static fields initialise in textual order and the Type
	 * constructor passes NIL on; swapped, it would pass null.
	 */
	public static final UTC_Interval NIL = new UTC_Interval(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final UTC start;
	private final UTC end;

	private UTC_Interval(ValueType valueType) {
		super(valueType);
		start = null;
		end = null;
	}

	private UTC_Interval(UTC start, UTC end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @throws IllegalArgumentException if the end is before the start or only one is NIL; both
	 *             NIL give NIL
	 */
	@NotNull
	public static UTC_Interval valueOf(@NotNull UTC start, @NotNull UTC end) {
		UTC_Interval interval = tryValueOf(start, end);
		if (interval == null) {
			throw new IllegalArgumentException("not an interval: " + start + " - " + end);
		}
		return interval;
	}

	/** Like valueOf, but null where the points make no interval. */
	@Nullable
	public static UTC_Interval tryValueOf(@NotNull UTC start, @NotNull UTC end) {
		if (start.isNIL() && end.isNIL()) {
			return NIL;
		}
		// Reached only when at least one point is not NIL, so a single NIL point counts as a
		// half-given interval and yields null.
		if (start.isNIL() || end.isNIL() || end.isBefore(start)) {
			return null;
		}
		return new UTC_Interval(start, end);
	}

	@NotNull
	public UTC getStart() {
		return isNIL() ? UTC.NIL : start;
	}

	@NotNull
	public UTC getEnd() {
		return isNIL() ? UTC.NIL : end;
	}

	/** Whether the two intervals have a point in common (their ends included). */
	public boolean overlaps(@NotNull UTC_Interval other) {
		// Two closed intervals meet unless one ends before the other starts; e.g. 1-5 and 5-9
		// overlap at 5, while 1-4 and 5-9 do not. A NIL on either side is no overlap.
		return !isNIL() && !other.isNIL() && !other.end.isBefore(start) && !other.start.isAfter(end);
	}

	public boolean contains(@NotNull UTC point) {
		return !isNIL() && !point.isNIL() && !point.isBefore(start) && !point.isAfter(end);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(UTC_Interval that) {
		return start.equals(that.start) && end.equals(that.end);
	}

	@Override
	protected int hashCodeNotNIL() {
		return start.hashCode() * 31 + end.hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull UTC_Interval that) {
		// Orders by start and, for equal starts, by end, so 1-3 sorts before 1-5 and both before
		// 2-2.
		return start.equals(that.start) ? end.compareTo(that.end) : start.compareTo(that.start);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(start.format(context) + " - " + end.format(context));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<UTC_Interval> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(191, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Zeitintervall");
		}

		@Override
		protected String encodeNotNIL(UTC_Interval data) {
			return UTC.TYPE.encode(data.start) + "/" + UTC.TYPE.encode(data.end);
		}

		@Override
		protected UTC_Interval decodeNotNIL(String data) throws ln.base_encode.DecodingException {
			int slash = data.indexOf('/');
			// Splits at the first slash, so the start code must hold none; without a slash indexOf
			// gives -1 and substring throws. valueOf then rejects an end before the start.
			return valueOf(UTC.TYPE.decode(data.substring(0, slash)), UTC.TYPE.decode(data.substring(slash + 1)));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

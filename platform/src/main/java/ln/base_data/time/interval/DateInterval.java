/*
 * Represents a closed range of days as a pair of Date values, with NIL for no range. valueOf is
 * the checked way in: it requires both ends to be set and the last not to be before the first, so
 * every non-NIL instance holds an ordered two-element array. The queries (join, overlaps,
 * contains, toPeriod), equality, ordering and formatting read that array directly. The nested Type
 * stores the range as the two encoded dates joined by '/' and rebuilds it through valueOf.
 */
package ln.base_data.time.interval;

import java.time.temporal.ChronoUnit;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * The days from a first to a last day, both included.
 */
public final class DateInterval extends AbstractNaturalOrderedData<DateInterval> {

	private static final long serialVersionUID = 1L;

	public static final DateInterval NIL = new DateInterval(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	/**
	 * Index 0 is the first day and index 1 the last; the array is null only for NIL.
	 */
	private final Date[] value;

	private DateInterval(ValueType valueType) {
		super(valueType);
		value = null;
	}

	private DateInterval(Date[] value) {
		this.value = value;
	}

	/**
	 * @throws IllegalArgumentException if the last day is before the first or only one is NIL;
	 *             both NIL give NIL
	 */
	@NotNull
	public static DateInterval valueOf(@NotNull Date first, @NotNull Date last) {
		if (first.isNIL() && last.isNIL()) {
			return NIL;
		}
		if (first.isNIL() || last.isNIL() || last.isBefore(first)) {
			throw new IllegalArgumentException("not an interval: " + first + " - " + last);
		}
		return new DateInterval(new Date[] {first, last});
	}

	/**
	 * The one day.
	 */
	@NotNull
	public static DateInterval valueOf(@NotNull Date day) {
		return valueOf(day, day);
	}

	/**
	 * Splits at the first '/' and decodes each half as a Date, then passes the pair through
	 * valueOf, so a stored range whose last day comes before its first is rejected.
	 */
	private static DateInterval decodeBoth(String data) throws ln.base_encode.DecodingException {
		int slash = data.indexOf('/');
		return valueOf(Date.TYPE.decode(data.substring(0, slash)), Date.TYPE.decode(data.substring(slash + 1)));
	}

	@NotNull
	public Date getStart() {
		return isNIL() ? Date.NIL : value[0];
	}

	@NotNull
	public Date getEnd() {
		return isNIL() ? Date.NIL : value[1];
	}

	@NotNull
	public Date getFirstDay() {
		return getStart();
	}

	@NotNull
	public Date getLastDay() {
		return getEnd();
	}

	/**
	 * The smallest interval that holds both; NIL is left out.
	 */
	@NotNull
	public DateInterval join(@NotNull DateInterval other) {
		if (isNIL() || other.isNIL()) {
			return isNIL() ? other : this;
		}
		// Takes the earlier start and the later end, so 1 to 10 March joined with 5 to 20 March
		// gives 1 to 20 March; two disjoint intervals also give one span that covers the gap
		// between them.
		return valueOf(value[0].isBefore(other.value[0]) ? value[0] : other.value[0], value[1].isAfter(other.value[1]) ? value[1] : other.value[1]);
	}

	/** Whether both intervals have a day in common; never for NIL. */
	public boolean overlaps(@NotNull DateInterval other) {
		// Two closed ranges share a day when neither ends before the other starts; touching ends
		// count, so 1 to 5 and 5 to 9 share day 5.
		return !isNIL() && !other.isNIL() && !other.value[1].isBefore(value[0]) && !other.value[0].isAfter(value[1]);
	}

	public boolean contains(@NotNull Date day) {
		return !isNIL() && !day.isNIL() && !day.isBefore(value[0]) && !day.isAfter(value[1]);
	}

	/**
	 * The number of days, both ends included.
	 */
	@NotNull
	public Days toPeriod() {
		// ChronoUnit.DAYS.between leaves out the end day, so one is added: a single-day interval
		// gives 0 + 1 = 1 day, and NIL gives 0.
		return Days.valueOf(isNIL() ? 0 : (int) ChronoUnit.DAYS.between(value[0].toLocalDate(), value[1].toLocalDate()) + 1);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(DateInterval that) {
		return value[0].equals(that.value[0]) && value[1].equals(that.value[1]);
	}

	@Override
	protected int hashCodeNotNIL() {
		return value[0].hashCode() * 31 + value[1].hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull DateInterval that) {
		// Orders by first day, and by last day only when the first days are equal, which keeps the
		// order in line with equalsNotNIL.
		return value[0].equals(that.value[0]) ? value[1].compareTo(that.value[1]) : value[0].compareTo(that.value[0]);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(value[0].format(context) + " - " + value[1].format(context));
	}

	private Object readResolve() {
		// A deserialized NIL is replaced by the shared NIL constant, so it is the same object as
		// NIL.
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<DateInterval> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(112, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Zeitraum");
		}

		@Override
		protected String encodeNotNIL(DateInterval data) {
			return data.value[0].getDataType().encode(data.value[0]) + "/" + data.value[1].getDataType().encode(data.value[1]);
		}

		@Override
		protected DateInterval decodeNotNIL(String data) throws ln.base_encode.DecodingException {
			return decodeBoth(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

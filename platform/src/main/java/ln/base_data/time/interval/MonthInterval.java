/*
 * Represents a closed range of calendar months as a pair of Month values, with NIL for no range.
 * Only valueOf checks that both ends are set and in order, so every non-NIL instance holds an
 * ordered two-element array. Iteration walks that range one month at a time, and the query and
 * comparison methods read the two ends directly. The nested Type stores the two encoded months
 * joined by '/' and rebuilds the range through valueOf.
 */
package ln.base_data.time.interval;

import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.NoSuchElementException;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.Month;

import org.jetbrains.annotations.NotNull;

/**
 * The months from a first to a last month, both included.
 */
public final class MonthInterval extends AbstractNaturalOrderedData<MonthInterval> implements Iterable<Month> {

	private static final long serialVersionUID = 1L;

	public static final MonthInterval NIL = new MonthInterval(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	/**
	 * Index 0 is the first month and index 1 the last; the array is null only for NIL.
	 */
	private final Month[] value;

	private MonthInterval(ValueType valueType) {
		super(valueType);
		value = null;
	}

	private MonthInterval(Month[] value) {
		this.value = value;
	}

	/**
	 * @throws IllegalArgumentException if the last month is before the first or only one is NIL;
	 *             both NIL give NIL
	 */
	@NotNull
	public static MonthInterval valueOf(@NotNull Month first, @NotNull Month last) {
		if (first.isNIL() && last.isNIL()) {
			return NIL;
		}
		if (first.isNIL() || last.isNIL() || last.isBefore(first)) {
			throw new IllegalArgumentException("not an interval: " + first + " - " + last);
		}
		return new MonthInterval(new Month[] {first, last});
	}

	@NotNull
	public static MonthInterval valueOf(@NotNull Month month) {
		return valueOf(month, month);
	}

	/**
	 * Splits at the first '/' and decodes each half as a Month; passing the pair through valueOf
	 * rejects a stored range whose last month comes before its first.
	 */
	private static MonthInterval decodeBoth(String data) throws ln.base_encode.DecodingException {
		int slash = data.indexOf('/');
		return valueOf(Month.TYPE.decode(data.substring(0, slash)), Month.TYPE.decode(data.substring(slash + 1)));
	}

	@NotNull
	public Month getFirstMonth() {
		return isNIL() ? Month.NIL : value[0];
	}

	@NotNull
	public Month getLastMonth() {
		return isNIL() ? Month.NIL : value[1];
	}

	@NotNull
	public Month getStart() {
		return getFirstMonth();
	}

	@NotNull
	public Month getEnd() {
		return getLastMonth();
	}

	/** The months from the first to the last; none for NIL. */
	@NotNull
	@Override
	public Iterator<Month> iterator() {
		return new Iterator<Month>() {
			// Each iterator keeps its own cursor, so several can walk the same interval
			// independently; for NIL the cursor starts empty and nothing is returned.
			private Month next = isNIL() ? null : value[0];

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public Month next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				Month result = next;
				// Advances only while the current month is before the last, so the last month is
				// returned once and then iteration stops: November of one year to February of the
				// next yields four months.
				next = result.isBefore(value[1]) ? result.next() : null;
				return result;
			}
		};
	}

	public boolean contains(@NotNull Month month) {
		// Both end months count as inside; a NIL month or a NIL interval never gives true.
		return !isNIL() && !month.isNIL() && !month.isBefore(value[0]) && !month.isAfter(value[1]);
	}

	/**
	 * The number of months, both ends included.
	 */
	@NotNull
	public Months toPeriod() {
		// ChronoUnit.MONTHS.between leaves out the end month, hence the + 1: January to March
		// gives 2 + 1 = 3 months, and NIL gives 0.
		return Months.valueOf(isNIL() ? 0 : (int) ChronoUnit.MONTHS.between(value[0].toYearMonth(), value[1].toYearMonth()) + 1);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(MonthInterval that) {
		return value[0].equals(that.value[0]) && value[1].equals(that.value[1]);
	}

	@Override
	protected int hashCodeNotNIL() {
		return value[0].hashCode() * 31 + value[1].hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull MonthInterval that) {
		// Orders by first month, and by last month only when the first months are equal.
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

	public static final class Type extends AbstractDataType<MonthInterval> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(113, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Monatszeitraum");
		}

		@Override
		protected String encodeNotNIL(MonthInterval data) {
			return data.value[0].getDataType().encode(data.value[0]) + "/" + data.value[1].getDataType().encode(data.value[1]);
		}

		@Override
		protected MonthInterval decodeNotNIL(String data) throws ln.base_encode.DecodingException {
			return decodeBoth(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

/*
 * Wraps java.time's MonthDay, a month and a day with no year, as an ordered data value with a NIL
 * instance; the Type encodes it in the --MM-dd form that java.time writes and parses.
 */
package ln.base_data.time.point;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A day of the year without the year, e.g. the 29th of February.
 */
public final class MonthDay extends AbstractNaturalOrderedData<MonthDay> {

	private static final long serialVersionUID = 1L;

	public static final MonthDay NIL = new MonthDay(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final java.time.MonthDay value;

	private MonthDay(ValueType valueType) {
		super(valueType);
		value = null;
	}

	private MonthDay(java.time.MonthDay value) {
		this.value = value;
	}

	@NotNull
	public static MonthDay valueOf(int month, int day) {
		// February 29 is accepted because no year is fixed; a day beyond the month's longest, such
		// as 2, 30, or a month outside 1 to 12 throws DateTimeException.
		return new MonthDay(java.time.MonthDay.of(month, day));
	}

	@NotNull
	public java.time.MonthDay toJavaMonthDay() {
		if (isNIL()) {
			throw new IllegalStateException("NIL is no day");
		}
		return value;
	}

	public int getMonth() {
		return toJavaMonthDay().getMonthValue();
	}

	public int getDay() {
		return toJavaMonthDay().getDayOfMonth();
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(MonthDay that) {
		return value.equals(that.value);
	}

	@Override
	protected int hashCodeNotNIL() {
		return value.hashCode();
	}

	@Override
	protected int compareToNotNIL(@NotNull MonthDay that) {
		// Orders by month, then day, so 31 January sorts before 1 February.
		return value.compareTo(that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Writes the day without padding, a dot and the month's name in the context's locale, e.g.
		// "29. February" in English.
		return Text.safeValueOf(value.format(java.time.format.DateTimeFormatter.ofPattern("d. MMMM", context.getLocale())));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<MonthDay> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(105, NIL, ParameterCategory.DATE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Tag im Jahr");
		}

		@Override
		protected String encodeNotNIL(MonthDay data) {
			// Gives e.g. --02-29, the form java.time.MonthDay.parse in decodeNotNIL expects.
			return data.value.toString();
		}

		@Override
		protected MonthDay decodeNotNIL(String data) {
			return new MonthDay(java.time.MonthDay.parse(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

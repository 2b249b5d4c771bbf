/*
 * Wraps a signed count of months as an ordered data value with a NIL instance; Date and Month add
 * it through java.time's plusMonths.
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
 * A number of months.
 */
public final class Months extends AbstractNaturalOrderedData<Months> {

	private static final long serialVersionUID = 1L;

	public static final Months NIL = new Months(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	/**
	 * 0 in NIL, and getPeriodLength hands that back without a NIL check, so NIL reads as zero
	 * months.
	 */
	private final int value;

	private Months(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Months(int value) {
		this.value = value;
	}

	@NotNull
	public static Months valueOf(int months) {
		// No range check: negative counts step backwards when added to a Date or Month, and each
		// call makes a new object.
		return new Months(months);
	}

	public int getPeriodLength() {
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Months that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return value;
	}

	@Override
	protected int compareToNotNIL(@NotNull Months that) {
		return Integer.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// Fixed German plural after the number, e.g. 12 gives "12 Monate"; the context is not
		// consulted.
		return Text.safeValueOf(value + " Monate");
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Months> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(111, NIL, ParameterCategory.OTHER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Monate");
		}

		@Override
		protected String encodeNotNIL(Months data) {
			// Writes the plain decimal count, e.g. -2 as "-2", which decodeNotNIL reads back with
			// Integer.parseInt.
			return Integer.toString(data.value);
		}

		@Override
		protected Months decodeNotNIL(String data) {
			return valueOf(Integer.parseInt(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

/*
 * Holds a whole number in a long as ordered numeric data. Arithmetic uses exact long operations,
 * values from BigDecimal are rounded to whole numbers, display goes through the context's number
 * format with no fraction digits, and its Type stores the number as a decimal string.
 */
package ln.base_data.num;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A decimal number with no decimal places.
 */
public final class Decimal0 extends AbstractNaturalOrderedData<Decimal0> implements DecimalData<Decimal0> {

	private static final long serialVersionUID = 1L;

	public static final Decimal0 NIL = new Decimal0(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final long value;

	private Decimal0(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Decimal0(long value) {
		this.value = value;
	}

	/** The sum; NIL counts as nothing. */
	@NotNull
	@Override
	public Decimal0 add(@NotNull Decimal0 other) {
		// NIL acts as the neutral element: NIL + 5 gives 5, 5 + NIL gives 5, and NIL + NIL gives
		// NIL.
		if (isNIL()) {
			return other;
		}
		if (other.isNIL()) {
			return this;
		}
		// addExact throws ArithmeticException when the sum leaves the long range, e.g.
		// Long.MAX_VALUE + 1.
		return new Decimal0(Math.addExact(value, other.value));
	}

	@NotNull
	@Override
	public Decimal0 negate() {
		// negateExact throws ArithmeticException for Long.MIN_VALUE, whose negation has no long
		// value.
		return isNIL() ? this : new Decimal0(Math.negateExact(value));
	}

	/**
	 * @param value the integral value
	 */
	@NotNull
	public static Decimal0 valueOf(long value) {
		return new Decimal0(value);
	}

	/**
	 * Rounds half up to no decimal places; null gives NIL.
	 */
	@NotNull
	public static Decimal0 valueOf(@Nullable BigDecimal value) {
		// HALF_UP rounds ties away from zero: 2.5 gives 3, -2.5 gives -3, and 2.4 gives 2.
		// longValueExact throws ArithmeticException if the rounded value does not fit in a long.
		return value == null ? NIL : new Decimal0(value.setScale(0, RoundingMode.HALF_UP).unscaledValue().longValueExact());
	}

	/**
	 * Like valueOf(long), but null for null.
	 */
	@Nullable
	public static Decimal0 tryValueOf(@Nullable Long value) {
		return value == null ? null : new Decimal0(value);
	}

	public long getValue() {
		return value;
	}

	@Override
	public int getDecimalPlaces() {
		return 0;
	}

	@NotNull
	@Override
	public BigDecimal bigDecimalValue() {
		return BigDecimal.valueOf(value);
	}

	private String formatted(DataFormatContext context) {
		java.text.NumberFormat format = context.getNumberFormat();
		// Both digit limits are set to 0 so the number is written with no decimal part but keeps
		// the format's grouping, e.g. 1234567 as "1.234.567" with a default German format.
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(0);
		return format.format(bigDecimalValue());
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Decimal0 that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Long.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull Decimal0 that) {
		return Long.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(formatted(context));
	}

	/**
	 * Deserializing NIL returns the shared NIL constant rather than a second NIL object.
	 */
	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Decimal0> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(24, NIL, ParameterCategory.NUMBER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Ganzzahl (Dezimalzahl ohne Nachkommastellen)");
		}

		@Override
		protected String encodeNotNIL(Decimal0 data) {
			return Long.toString(data.value);
		}

		@Override
		protected Decimal0 decodeNotNIL(String data) {
			return new Decimal0(Long.parseLong(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

/*
 * Holds a five-place decimal as a long count of hundred-thousandths, so 1.5 is stored as 150000,
 * and it compares, hashes and orders by that count. The valueOf factories and the nested Type's
 * decoder create values. add and negate treat NIL as empty, and readResolve keeps NIL and TYPE as
 * single instances after deserialization.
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
 * A decimal number with five decimal places, held as a count of hundred-thousandths.
 */
public final class Decimal5 extends AbstractNaturalOrderedData<Decimal5> implements DecimalData<Decimal5> {

	private static final long serialVersionUID = 1L;

	/**
	 * Declared before TYPE, since the Type constructor hands NIL to its superclass.
	 */
	public static final Decimal5 NIL = new Decimal5(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final long value;

	private Decimal5(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Decimal5(long value) {
		this.value = value;
	}

	/** The sum; NIL counts as nothing. */
	@NotNull
	@Override
	public Decimal5 add(@NotNull Decimal5 other) {
		if (isNIL()) {
			return other;
		}
		if (other.isNIL()) {
			return this;
		}
		// Overflow of the long count throws ArithmeticException instead of wrapping; NIL plus NIL
		// returns NIL through the first check.
		return new Decimal5(Math.addExact(value, other.value));
	}

	@NotNull
	@Override
	public Decimal5 negate() {
		// Math.negateExact throws for Long.MIN_VALUE, which has no positive counterpart in the
		// long range.
		return isNIL() ? this : new Decimal5(Math.negateExact(value));
	}

	/**
	 * @param hundredThousandths the value times 100000
	 */
	@NotNull
	public static Decimal5 valueOf(long hundredThousandths) {
		return new Decimal5(hundredThousandths);
	}

	/**
	 * Rounds half up to five decimal places; null gives NIL.
	 */
	@NotNull
	public static Decimal5 valueOf(@Nullable BigDecimal value) {
		// Rounding 0.123456 half up to five places gives 0.12346, stored as 12346; a result beyond
		// the long range throws ArithmeticException.
		return value == null ? NIL : new Decimal5(value.setScale(5, RoundingMode.HALF_UP).unscaledValue().longValueExact());
	}

	public long internalValue() {
		return value;
	}

	@Override
	public int getDecimalPlaces() {
		return 5;
	}

	@NotNull
	@Override
	public BigDecimal bigDecimalValue() {
		// Scale 5 turns the count back into the number, so 12346 becomes 0.12346.
		return BigDecimal.valueOf(value, 5);
	}

	private String formatted(DataFormatContext context) {
		java.text.NumberFormat format = context.getNumberFormat();
		format.setMinimumFractionDigits(5);
		format.setMaximumFractionDigits(5);
		return format.format(bigDecimalValue());
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Decimal5 that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Long.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull Decimal5 that) {
		return Long.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(formatted(context));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Decimal5> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(195, NIL, ParameterCategory.NUMBER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Dezimalzahl (5 Nachkommastellen)");
		}

		@Override
		protected String encodeNotNIL(Decimal5 data) {
			// Writes the bare count, so the string form does not depend on locale.
			return Long.toString(data.value);
		}

		@Override
		protected Decimal5 decodeNotNIL(String data) {
			// Non-numeric text throws NumberFormatException.
			return new Decimal5(Long.parseLong(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

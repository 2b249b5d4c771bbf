/*
 * Holds a two-place decimal as a long count of hundredths, so 123.45 is stored as 12345, and
 * equality, hashing and ordering all work on that count. Values come from the valueOf factories or
 * from the nested Type decoding its string form. NIL is a separate marker built through the
 * superclass, and add and negate treat it as an empty operand. Type encodes a value as the plain
 * count, and the readResolve methods keep NIL and TYPE single after deserialization.
 */
package ln.base_data.num;

import ln.base_data.InvalidDataException;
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
 * A decimal number with two decimal places, held as a count of hundredths.
 */
public final class Decimal2 extends AbstractNaturalOrderedData<Decimal2> implements DecimalData<Decimal2> {

	private static final long serialVersionUID = 1L;

	/**
	 * NIL must be created before TYPE, because the Type constructor passes NIL to its superclass
	 * and would otherwise see null.
	 */
	public static final Decimal2 NIL = new Decimal2(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final long value;

	private Decimal2(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Decimal2(long value) {
		this.value = value;
	}

	/** The sum; NIL counts as nothing. */
	@NotNull
	@Override
	public Decimal2 add(@NotNull Decimal2 other) {
		if (isNIL()) {
			return other;
		}
		if (other.isNIL()) {
			return this;
		}
		// Math.addExact throws ArithmeticException if the count leaves the long range, rather than
		// wrapping.
		return new Decimal2(Math.addExact(value, other.value));
	}

	@NotNull
	@Override
	public Decimal2 negate() {
		return isNIL() ? this : new Decimal2(Math.negateExact(value));
	}

	/**
	 * @param hundredths the value times 100
	 */
	@NotNull
	public static Decimal2 valueOf(long hundredths) {
		return new Decimal2(hundredths);
	}

	/**
	 * Rounds half up to two decimal places; null gives NIL.
	 */
	@NotNull
	public static Decimal2 valueOf(@Nullable BigDecimal value) {
		// HALF_UP rounds ties away from zero: 1.005 gives 101 and -1.005 gives -101.
		// longValueExact throws ArithmeticException when the rounded count does not fit a long.
		return value == null ? NIL : new Decimal2(value.setScale(2, RoundingMode.HALF_UP).unscaledValue().longValueExact());
	}

	/**
	 * Like valueOf(long).
	 *
	 * @throws InvalidDataException for null
	 */
	@NotNull
	public static Decimal2 tryValueOf(@Nullable Long hundredths) throws InvalidDataException {
		if (hundredths == null) {
			throw new InvalidDataException("no amount");
		}
		return new Decimal2(hundredths);
	}

	public long internalValue() {
		return value;
	}

	@Override
	public int getDecimalPlaces() {
		return 2;
	}

	@NotNull
	@Override
	public BigDecimal bigDecimalValue() {
		return BigDecimal.valueOf(value, 2);
	}

	private String formatted(DataFormatContext context) {
		java.text.NumberFormat format = context.getNumberFormat();
		// Fixing both digit counts shows 150 hundredths as 1.50 rather than 1.5 (in a
		// point-decimal locale).
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		return format.format(bigDecimalValue());
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Decimal2 that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Long.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull Decimal2 that) {
		return Long.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(formatted(context));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Decimal2> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(23, NIL, ParameterCategory.NUMBER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Dezimalzahl (2 Nachkommastellen)");
		}

		@Override
		protected String encodeNotNIL(Decimal2 data) {
			return Long.toString(data.value);
		}

		@Override
		protected Decimal2 decodeNotNIL(String data) {
			// Parses the raw count written by encodeNotNIL, so "12345" comes back as 123.45;
			// non-numeric text throws NumberFormatException.
			return new Decimal2(Long.parseLong(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

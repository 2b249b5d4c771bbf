/*
 * Wraps a byte as a data value that is ordered, hashed and compared by that byte. Arithmetic runs
 * in int, so results cannot wrap before checkedByte range-checks them and throws
 * ArithmeticException on overflow. There is no cached zero and no nullable factory, and the nested
 * Type writes the byte as decimal text.
 */
package ln.base_data.num;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A Int8 value.
 */
public final class Int8 extends AbstractNaturalOrderedData<Int8> implements IntData<Int8> {

	private static final long serialVersionUID = 1L;

	public static final Int8 NIL = new Int8(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final byte value;

	private Int8(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Int8(byte value) {
		this.value = value;
	}

	/** The sum; NIL counts as nothing. */
	@NotNull
	@Override
	public Int8 add(@NotNull Int8 other) {
		if (isNIL()) {
			return other;
		}
		if (other.isNIL()) {
			return this;
		}
		// Both bytes widen to int, so 100 + 100 yields 200, which checkedByte rejects instead of
		// letting the cast wrap it to -56.
		return new Int8((byte) checkedByte(value + other.value));
	}

	@NotNull
	@Override
	public Int8 negate() {
		// Negating -128 gives 128, which does not fit a byte and so throws ArithmeticException.
		return isNIL() ? this : new Int8((byte) checkedByte(-value));
	}

	private static int checkedByte(int value) {
		if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
			throw new ArithmeticException("byte overflow: " + value);
		}
		return value;
	}

	@NotNull
	public static Int8 valueOf(byte value) {
		return new Int8(value);
	}

	/**
	 * @throws IllegalArgumentException if the value doesn't fit into a byte
	 */
	@NotNull
	public static Int8 valueOf(int value) {
		// Out-of-range input here throws IllegalArgumentException, whereas overflow in add and
		// negate throws ArithmeticException.
		if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
			throw new IllegalArgumentException("not a byte: " + value);
		}
		return new Int8((byte) value);
	}

	public byte byteValue() {
		return value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Int8 that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		// The byte is sign-extended, so -1 hashes to -1.
		return value;
	}

	@Override
	protected int compareToNotNIL(@NotNull Int8 that) {
		return Byte.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(context.getNumberFormat().format(value));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Int8> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(21, NIL, ParameterCategory.NUMBER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Kleine ganze Zahl");
		}

		@Override
		protected String encodeNotNIL(Int8 data) {
			return Byte.toString(data.value);
		}

		@Override
		protected Int8 decodeNotNIL(String data) {
			// Byte.parseByte returns a byte, so the byte overload of valueOf is chosen; text
			// outside -128..127 throws NumberFormatException.
			return valueOf(Byte.parseByte(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

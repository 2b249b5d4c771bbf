/*
 * Wraps a short as a data value, and every factory funnels through valueOf(short), which hands out
 * the shared ZERO for 0. Arithmetic widens to int and narrows back through valueOf(int), whose
 * range check turns 16-bit overflow into ArithmeticException. NIL counts as empty in add and
 * negate, and the nested Type stores the value as decimal text.
 */
package ln.base_data.num;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A 16-bit whole number (such as a year).
 */
public final class Int16 extends AbstractNaturalOrderedData<Int16> implements IntData<Int16> {

	private static final long serialVersionUID = 1L;

	public static final Int16 NIL = new Int16(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final short value;

	private Int16(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Int16(short value) {
		this.value = value;
	}

	/** The sum; NIL counts as nothing. */
	@NotNull
	@Override
	public Int16 add(@NotNull Int16 other) {
		if (isNIL()) {
			return other;
		}
		if (other.isNIL()) {
			return this;
		}
		// Widening to int means the sum itself cannot overflow: 32767 + 1 gives 32768, which
		// valueOf(int) rejects with ArithmeticException.
		return valueOf(Math.addExact((int) value, (int) other.value));
	}

	@NotNull
	@Override
	public Int16 negate() {
		// -(-32768) is 32768, which is outside the short range, so negating Short.MIN_VALUE throws
		// ArithmeticException.
		return isNIL() ? this : valueOf(-(int) value);
	}

	/**
	 * Shared instance for 0; other values get a new instance on each call, so compare them with
	 * equals, not ==.
	 */
	public static final Int16 ZERO = new Int16((short) 0);

	@NotNull
	public static Int16 valueOf(short value) {
		return value == 0 ? ZERO : new Int16(value);
	}

	/**
	 * @throws ArithmeticException when the value does not fit into 16 bits
	 */
	@NotNull
	public static Int16 valueOf(int value) {
		if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
			throw new ArithmeticException("out of 16-bit range: " + value);
		}
		return valueOf((short) value);
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static Int16 valueOf(@Nullable Short value) {
		// Unboxes and reuses the short overload, so 0 still yields ZERO.
		return value == null ? NIL : valueOf(value.shortValue());
	}

	@Override
	public int intValue() {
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
	protected boolean equalsNotNIL(Int16 that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return value;
	}

	@Override
	protected int compareToNotNIL(@NotNull Int16 that) {
		return Short.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(context.getNumberFormat().format(value));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Int16> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(25, NIL, ParameterCategory.NUMBER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Kurze ganze Zahl");
		}

		@Override
		protected String encodeNotNIL(Int16 data) {
			return Short.toString(data.value);
		}

		@Override
		protected Int16 decodeNotNIL(String data) {
			// Short.parseShort throws NumberFormatException for text that is not a number in the
			// 16-bit range.
			return valueOf(Short.parseShort(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

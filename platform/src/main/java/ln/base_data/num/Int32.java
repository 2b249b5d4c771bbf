/*
 * Wraps an int as a data value with int-based equality, hashing and ordering. Factories return the
 * shared ZERO for 0 and NIL for a null Integer. add and negate treat NIL as empty and throw
 * ArithmeticException on int overflow. The nested Type writes the value as decimal text and parses
 * it back through valueOf.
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
 * A Int32 value.
 */
public final class Int32 extends AbstractNaturalOrderedData<Int32> implements IntData<Int32> {

	private static final long serialVersionUID = 1L;

	/**
	 * Must precede TYPE, whose constructor receives NIL.
	 */
	public static final Int32 NIL = new Int32(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final int value;

	private Int32(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Int32(int value) {
		this.value = value;
	}

	/** The sum; NIL counts as nothing. */
	@NotNull
	@Override
	public Int32 add(@NotNull Int32 other) {
		if (isNIL()) {
			return other;
		}
		if (other.isNIL()) {
			return this;
		}
		// Math.addExact throws on overflow, as with Integer.MAX_VALUE + 1.
		return new Int32(Math.addExact(value, other.value));
	}

	@NotNull
	@Override
	public Int32 negate() {
		// Math.negateExact throws for Integer.MIN_VALUE, whose positive counterpart does not fit
		// an int.
		return isNIL() ? this : new Int32(Math.negateExact(value));
	}

	public static final Int32 ZERO = new Int32(0);

	@NotNull
	public static Int32 valueOf(int value) {
		// Only 0 is cached; other values are fresh instances on each call.
		return value == 0 ? ZERO : new Int32(value);
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static Int32 valueOf(@Nullable Integer value) {
		return value == null ? NIL : valueOf(value.intValue());
	}

	@Override
	public int intValue() {
		return value;
	}

	@Override
	public long longValue() {
		// Widening to long is lossless.
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Int32 that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		// The int itself serves as the hash, matching Integer.hashCode.
		return value;
	}

	@Override
	protected int compareToNotNIL(@NotNull Int32 that) {
		return Integer.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(context.getNumberFormat().format(value));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Int32> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(20, NIL, ParameterCategory.NUMBER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Ganze Zahl");
		}

		@Override
		protected String encodeNotNIL(Int32 data) {
			return Integer.toString(data.value);
		}

		@Override
		protected Int32 decodeNotNIL(String data) {
			// Integer.parseInt throws NumberFormatException for non-numeric or out-of-range text;
			// "0" decodes to ZERO.
			return valueOf(Integer.parseInt(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

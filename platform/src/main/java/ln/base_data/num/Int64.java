/*
 * Wraps a long as a data value that is ordered, hashed and compared by that long. valueOf returns
 * the shared ZERO for 0 and NIL for a null Long. add and negate treat NIL as empty and throw
 * ArithmeticException on long overflow. The nested Type writes the value as decimal text, and
 * decoding goes back through valueOf.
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
 * A 64 bit integer value.
 */
public final class Int64 extends AbstractNaturalOrderedData<Int64> implements IntData<Int64> {

	private static final long serialVersionUID = 1L;

	/**
	 * Created before TYPE, since the Type constructor passes NIL on to its superclass.
	 */
	public static final Int64 NIL = new Int64(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final long value;

	private Int64(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Int64(long value) {
		this.value = value;
	}

	/** The sum; NIL counts as nothing. */
	@NotNull
	@Override
	public Int64 add(@NotNull Int64 other) {
		if (isNIL()) {
			return other;
		}
		if (other.isNIL()) {
			return this;
		}
		// Math.addExact throws on overflow, as with Long.MAX_VALUE + 1, instead of wrapping to a
		// negative sum.
		return new Int64(Math.addExact(value, other.value));
	}

	@NotNull
	@Override
	public Int64 negate() {
		// Long.MIN_VALUE cannot be negated within the long range, so Math.negateExact throws.
		return isNIL() ? this : new Int64(Math.negateExact(value));
	}

	public static final Int64 ZERO = new Int64(0);

	@NotNull
	public static Int64 valueOf(long value) {
		// Only 0 is cached; any other value is a new instance.
		return value == 0 ? ZERO : new Int64(value);
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static Int64 valueOf(@Nullable Long value) {
		return value == null ? NIL : valueOf(value.longValue());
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
	protected boolean equalsNotNIL(Int64 that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		// Long.hashCode XORs the high and low 32 bits together.
		return Long.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull Int64 that) {
		return Long.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(context.getNumberFormat().format(value));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Int64> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(134, NIL, ParameterCategory.NUMBER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Große ganze Zahl");
		}

		@Override
		protected String encodeNotNIL(Int64 data) {
			return Long.toString(data.value);
		}

		@Override
		protected Int64 decodeNotNIL(String data) {
			// Long.parseLong throws NumberFormatException for text that is not numeric or lies
			// outside the long range.
			return valueOf(Long.parseLong(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

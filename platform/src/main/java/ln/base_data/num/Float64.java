/*
 * Wraps a double as a data value whose equality, hashing and ordering all follow Double.compare,
 * so NaN equals NaN and 0.0 differs from -0.0. Factories and the nested Type create values, and
 * add and negate treat NIL as empty. Type stores the value as Double.toString text, which
 * parseDouble reads back.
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
 * A Float64 value.
 */
public final class Float64 extends AbstractNaturalOrderedData<Float64> implements NumericData<Float64> {

	private static final long serialVersionUID = 1L;

	/**
	 * Created before TYPE, whose constructor takes NIL.
	 */
	public static final Float64 NIL = new Float64(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final double value;

	private Float64(ValueType valueType) {
		super(valueType);
		value = 0;
	}

	private Float64(double value) {
		this.value = value;
	}

	/** The sum; NIL counts as nothing. */
	@NotNull
	@Override
	public Float64 add(@NotNull Float64 other) {
		if (isNIL()) {
			return other;
		}
		if (other.isNIL()) {
			return this;
		}
		// Plain IEEE addition, so overflow gives Infinity rather than an exception, unlike the
		// integer types.
		return new Float64(value + other.value);
	}

	@NotNull
	@Override
	public Float64 negate() {
		// Negating keeps NaN as NaN and flips the sign of zero.
		return isNIL() ? this : new Float64(-value);
	}

	@NotNull
	public static Float64 valueOf(double value) {
		return new Float64(value);
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static Float64 valueOf(@Nullable Double value) {
		return value == null ? NIL : new Float64(value);
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Float64 that) {
		// Using Double.compare instead of == keeps equals consistent with compareToNotNIL and
		// Double.hashCode.
		return Double.compare(value, that.value) == 0;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Double.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull Float64 that) {
		return Double.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// The number of fraction digits follows whatever the context's number format is set to.
		return Text.safeValueOf(context.getNumberFormat().format(value));
	}

	private Object readResolve() {
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Float64> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(22, NIL, ParameterCategory.NUMBER);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Gleitkommazahl");
		}

		@Override
		protected String encodeNotNIL(Float64 data) {
			// Double.toString round-trips exactly through Double.parseDouble in decodeNotNIL,
			// including "NaN" and "Infinity".
			return Double.toString(data.value);
		}

		@Override
		protected Float64 decodeNotNIL(String data) {
			return valueOf(Double.parseDouble(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

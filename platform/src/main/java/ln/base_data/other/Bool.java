/*
 * Represents true, false or NIL as a data value, with valueOf handing out the shared TRUE and
 * FALSE constants. booleanValue refuses NIL, and ordering puts false before true. Display uses
 * German words, while the nested Type stores "true" or "false".
 */
package ln.base_data.other;

import ln.base_data.AbstractDataType;
import ln.base_data.AbstractNaturalOrderedData;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Bool value.
 */
public final class Bool extends AbstractNaturalOrderedData<Bool> {

	private static final long serialVersionUID = 1L;

	/**
	 * Comes before TYPE because the Type constructor passes NIL to its superclass.
	 */
	public static final Bool NIL = new Bool(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private final boolean value;

	private Bool(ValueType valueType) {
		super(valueType);
		value = false;
	}

	private Bool(boolean value) {
		this.value = value;
	}

	public static final Bool TRUE = new Bool(true);
	public static final Bool FALSE = new Bool(false);

	@NotNull
	public static Bool valueOf(boolean value) {
		return value ? TRUE : FALSE;
	}

	/**
	 * null gives NIL.
	 */
	@NotNull
	public static Bool valueOf(@Nullable Boolean value) {
		return value == null ? NIL : valueOf(value.booleanValue());
	}

	/**
	 * @throws IllegalStateException for NIL
	 */
	public boolean booleanValue() {
		if (isNIL()) {
			// NIL has no truth value, so this throws instead of defaulting to false.
			throw new IllegalStateException("NIL has no boolean value");
		}
		return value;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(Bool that) {
		return value == that.value;
	}

	@Override
	protected int hashCodeNotNIL() {
		return Boolean.hashCode(value);
	}

	@Override
	protected int compareToNotNIL(@NotNull Bool that) {
		// Boolean.compare sorts false before true.
		return Boolean.compare(value, that.value);
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		// The display text is "ja" or "nein" regardless of the context passed in.
		return Text.safeValueOf(value ? "ja" : "nein");
	}

	private Object readResolve() {
		// Non-NIL values are kept as read, so a deserialized Bool may be a separate instance from
		// TRUE or FALSE.
		return isNIL() ? NIL : this;
	}

	public static final class Type extends AbstractDataType<Bool> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(30, NIL, ParameterCategory.BOOLEAN);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Wahrheitswert");
		}

		@Override
		protected String encodeNotNIL(Bool data) {
			return Boolean.toString(data.value);
		}

		@Override
		protected Bool decodeNotNIL(String data) {
			// Boolean.parseBoolean is true only for "true" in any letter case; every other string,
			// including "ja", decodes to FALSE.
			return valueOf(Boolean.parseBoolean(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

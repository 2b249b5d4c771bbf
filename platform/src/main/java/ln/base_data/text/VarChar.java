/*
 * Holds an arbitrary database string as a text value, with NIL standing for null and empty. Every
 * factory leads into valueOf, which maps null and "" to the shared NIL and wraps anything else
 * unchanged, so no input is rejected. The nested Type encodes the held string as it is and decodes
 * it back through the constructor.
 */
package ln.base_data.text;

import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A string as a database column holds it.
 */
public final class VarChar extends AbstractTextData<VarChar> {

	private static final long serialVersionUID = 1L;

	public static final VarChar NIL = new VarChar(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private VarChar(ValueType valueType) {
		super(valueType);
	}

	private VarChar(@NotNull String value) {
		super(value);
	}

	/**
	 * Any string is taken as it is; null and "" give NIL.
	 */
	@NotNull
	public static VarChar valueOf(@Nullable String value) {
		return value == null || value.isEmpty() ? NIL : new VarChar(value);
	}

	/**
	 * The same as valueOf: a VarChar holds any string.
	 */
	@NotNull
	public static VarChar tryValueOf(@Nullable String value) {
		return valueOf(value);
	}

	@NotNull
	public static VarChar safeValueOf(@Nullable String value) {
		return valueOf(value);
	}

	/**
	 * The object's String.valueOf; null gives NIL.
	 */
	@NotNull
	public static VarChar safeValueOf(@Nullable Object value) {
		// A non-null object goes through String.valueOf, so an object whose string form is empty
		// also gives NIL.
		return value == null ? NIL : valueOf(String.valueOf(value));
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<VarChar> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(4, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Zeichenkette");
		}

		@Override
		protected String encodeNotNIL(VarChar data) {
			return data.getValue();
		}

		@Override
		protected VarChar decodeNotNIL(String data) {
			// The constructor is used directly, with no check, since valueOf would accept any
			// string anyway.
			return new VarChar(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

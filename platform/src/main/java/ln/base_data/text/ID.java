/*
 * Wraps a string that is checked when it is created. Both factories turn null or empty input into
 * NIL before checking. On an invalid string, valueOf throws an unchecked exception and tryValueOf
 * a checked one. The nested Type writes the string unchanged and reads it back without checking it
 * again.
 */
package ln.base_data.text;

import ln.base_data.AbstractDataType;
import ln.base_data.InvalidDataException;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ID: a string without white space and '/'.
 */
public final class ID extends AbstractTextData<ID> {

	private static final long serialVersionUID = 1L;

	public static final ID NIL = new ID(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private ID(ValueType valueType) {
		super(valueType);
	}

	private ID(@NotNull String value) {
		super(value);
	}

	static boolean isValid(String value) {
		// An empty string passes this loop, so the factories turn "" into NIL before calling it.
		// "x-1" passes, while "a/b" and "a b" fail.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isWhitespace(c) || c == '/') {
				return false;
			}
		}
		return true;
	}

	/**
	 * @throws IllegalArgumentException if the string isn't a valid identifier; null and "" give NIL
	 */
	@NotNull
	public static ID valueOf(@Nullable String value) {
		try {
			return tryValueOf(value);
		} catch (InvalidDataException e) {
			// Rethrown as IllegalArgumentException with the same message and the original as
			// cause, so callers that don't handle InvalidDataException get a runtime error.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @throws InvalidDataException if the string isn't a valid identifier; null and "" give NIL
	 */
	@NotNull
	public static ID tryValueOf(@Nullable String value) throws InvalidDataException {
		if (value == null || value.isEmpty()) {
			return NIL;
		}
		if (!isValid(value)) {
			throw new InvalidDataException("not a valid ID: " + value);
		}
		return new ID(value);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<ID> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(135, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("ID");
		}

		@Override
		protected String encodeNotNIL(ID data) {
			return data.getValue();
		}

		@Override
		protected ID decodeNotNIL(String data) {
			return new ID(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

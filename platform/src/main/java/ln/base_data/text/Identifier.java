/*
 * Wraps a string that must have the form of a programming-language identifier. Both factories turn
 * null and empty input into NIL first and then validate; valueOf throws an unchecked exception and
 * tryValueOf a checked one. The nested Type stores the string as it is and restores it without
 * validation.
 */
package ln.base_data.text;

import ln.base_data.AbstractDataType;
import ln.base_data.InvalidDataException;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An identifier: a letter, '_' or '$', then letters, digits, '_' or '$'.
 */
public final class Identifier extends AbstractTextData<Identifier> {

	private static final long serialVersionUID = 1L;

	public static final Identifier NIL = new Identifier(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private Identifier(ValueType valueType) {
		super(valueType);
	}

	private Identifier(@NotNull String value) {
		super(value);
	}

	static boolean isValid(String value) {
		// Reads charAt(0) without a guard, so the input must not be empty; tryValueOf ensures this
		// by returning NIL for "". Character.isLetter also accepts non-ASCII letters, so "ä1"
		// passes, while "1x" fails.
		if (!Character.isLetter(value.charAt(0)) && value.charAt(0) != '_' && value.charAt(0) != '$') {
			return false;
		}
		for (int i = 1; i < value.length(); i++) {
			char c = value.charAt(i);
			// After the first character, digits are allowed too: "_x1" and "$a" pass, while "a-b"
			// fails at the '-'.
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
				return false;
			}
		}
		return true;
	}

	/**
	 * @throws IllegalArgumentException if the string isn't a valid identifier; null and "" give NIL
	 */
	@NotNull
	public static Identifier valueOf(@Nullable String value) {
		try {
			return tryValueOf(value);
		} catch (InvalidDataException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @throws InvalidDataException if the string isn't a valid identifier; null and "" give NIL
	 */
	@NotNull
	public static Identifier tryValueOf(@Nullable String value) throws InvalidDataException {
		if (value == null || value.isEmpty()) {
			return NIL;
		}
		if (!isValid(value)) {
			throw new InvalidDataException("not a valid Identifier: " + value);
		}
		return new Identifier(value);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<Identifier> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(130, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Bezeichner");
		}

		@Override
		protected String encodeNotNIL(Identifier data) {
			return data.getValue();
		}

		@Override
		protected Identifier decodeNotNIL(String data) {
			return new Identifier(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

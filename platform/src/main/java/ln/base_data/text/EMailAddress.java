/*
 * Wraps an address string whose form is checked when it is created. Both factories turn null or
 * empty input into NIL, then run isValid; valueOf throws an unchecked exception on failure and
 * tryValueOf a checked one. The nested Type writes the string unchanged and rebuilds it without
 * running the check again.
 */
package ln.base_data.text;

import ln.base_data.AbstractDataType;
import ln.base_data.InvalidDataException;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An e-mail address: a local part, '@' and a domain, without white space.
 */
public final class EMailAddress extends AbstractTextData<EMailAddress> {

	private static final long serialVersionUID = 1L;

	public static final EMailAddress NIL = new EMailAddress(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private EMailAddress(ValueType valueType) {
		super(valueType);
	}

	private EMailAddress(@NotNull String value) {
		super(value);
	}

	static boolean isValid(String value) {
		int at = value.indexOf('@');
		// at <= 0 rejects a missing '@' (index -1) and a leading one. The lastIndexOf test rejects
		// a second '@', and the last test rejects a trailing one. "a@b" passes, while "@b",
		// "a@b@c" and "a@" fail.
		if (at <= 0 || at != value.lastIndexOf('@') || at == value.length() - 1) {
			return false;
		}
		// Any whitespace anywhere also rejects the address, as in "a b@c".
		for (int i = 0; i < value.length(); i++) {
			if (Character.isWhitespace(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @throws IllegalArgumentException if the string isn't a valid e-mail address; null and "" give NIL
	 */
	@NotNull
	public static EMailAddress valueOf(@Nullable String value) {
		try {
			return tryValueOf(value);
		} catch (InvalidDataException e) {
			// Keeps the message, and the checked exception as the cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @throws InvalidDataException if the string isn't a valid e-mail address; null and "" give NIL
	 */
	@NotNull
	public static EMailAddress tryValueOf(@Nullable String value) throws InvalidDataException {
		if (value == null || value.isEmpty()) {
			return NIL;
		}
		if (!isValid(value)) {
			throw new InvalidDataException("not a valid EMailAddress: " + value);
		}
		return new EMailAddress(value);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<EMailAddress> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(136, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("E-Mail-Adresse");
		}

		@Override
		protected String encodeNotNIL(EMailAddress data) {
			return data.getValue();
		}

		@Override
		protected EMailAddress decodeNotNIL(String data) {
			return new EMailAddress(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

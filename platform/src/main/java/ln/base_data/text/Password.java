package ln.base_data.text;

import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A password; it is shown as asterisks.
 */
public final class Password extends AbstractTextData<Password> {

	private static final long serialVersionUID = 1L;

	public static final Password NIL = new Password(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private Password(ValueType valueType) {
		super(valueType);
	}

	private Password(@NotNull String value) {
		super(value);
	}

	/** null and "" give NIL. */
	@NotNull
	public static Password valueOf(@Nullable String value) {
		return value == null || value.isEmpty() ? NIL : new Password(value);
	}

	/** The password of the characters; an empty array gives NIL. The array isn't kept. */
	@NotNull
	public static Password of(@NotNull char[] chars) {
		return valueOf(new String(chars));
	}

	/** The characters of the password, to be closed (wiped) as soon as they were used; none for NIL. */
	@NotNull
	public com.calnolio.base.crypto.ClearableCharArray toPlainText() {
		return new com.calnolio.base.crypto.ClearableCharArray(isNIL() ? new char[0] : stringValue().toCharArray());
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf("*".repeat(8));
	}

	@Override
	public String toString() {
		return isNIL() ? "" : "********";
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<Password> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(137, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Kennwort");
		}

		@Override
		protected String encodeNotNIL(Password data) {
			return data.getValue();
		}

		@Override
		protected Password decodeNotNIL(String data) {
			return new Password(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

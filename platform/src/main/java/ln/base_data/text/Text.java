package ln.base_data.text;

import ln.base_data.InvalidDataException;
import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text, usually one line; see TextBlock for text meant to have several lines.
 */
public final class Text extends AbstractTextData<Text> {

	private static final long serialVersionUID = 1L;

	public static final Text NIL = new Text(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private Text(ValueType valueType) {
		super(valueType);
	}

	private Text(@NotNull String value) {
		super(value);
	}

	/**
	 * Any string is taken as it is; null and "" give NIL.
	 */
	@NotNull
	public static Text valueOf(@Nullable String value) {
		return value == null || value.isEmpty() ? NIL : new Text(value);
	}

	@NotNull
	public static Text valueOf(@Nullable CharSequence value) {
		return valueOf(value == null ? null : value.toString());
	}

	/**
	 * The same as valueOf: a Text holds any string, so the exception is declared for callers only.
	 */
	@NotNull
	public static Text tryValueOf(@Nullable String value) throws InvalidDataException {
		return valueOf(value);
	}

	@NotNull
	public static Text safeValueOf(@Nullable String value) {
		return valueOf(value);
	}

	/**
	 * The object's String.valueOf; null gives NIL.
	 */
	@NotNull
	public static Text safeValueOf(@Nullable Object value) {
		return value == null ? NIL : valueOf(String.valueOf(value));
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return this;
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<Text> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(1, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Text");
		}

		@Override
		protected String encodeNotNIL(Text data) {
			return data.getValue();
		}

		@Override
		protected Text decodeNotNIL(String data) {
			return new Text(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

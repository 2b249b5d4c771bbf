package ln.base_data.text;

import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text of any number of lines.
 */
public final class TextBlock extends AbstractTextData<TextBlock> {

	private static final long serialVersionUID = 1L;

	public static final TextBlock NIL = new TextBlock(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private TextBlock(ValueType valueType) {
		super(valueType);
	}

	private TextBlock(@NotNull String value) {
		super(value);
	}

	/** The text built so far; null gives NIL. */
	@NotNull
	public static TextBlock valueOf(@Nullable StringBuilder value) {
		return valueOf(value == null ? null : value.toString());
	}

	/**
	 * Any string is taken as it is; null and "" give NIL.
	 */
	@NotNull
	public static TextBlock valueOf(@Nullable String value) {
		return value == null || value.isEmpty() ? NIL : new TextBlock(value);
	}

	/** The texts as lines of one block, NIL texts left out; no line gives NIL. */
	@NotNull
	public static TextBlock valueOf(@NotNull Text... lines) {
		StringBuilder sb = new StringBuilder();
		for (Text line : lines) {
			if (line != null && !line.isNIL()) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line.stringValue());
			}
		}
		return valueOf(sb.toString());
	}

	/**
	 * The same as valueOf: a TextBlock holds any string.
	 */
	@NotNull
	public static TextBlock tryValueOf(@Nullable String value) {
		return valueOf(value);
	}

	@NotNull
	public static TextBlock safeValueOf(@Nullable String value) {
		return valueOf(value);
	}

	/**
	 * The object's String.valueOf; null gives NIL.
	 */
	@NotNull
	public static TextBlock safeValueOf(@Nullable Object value) {
		return value == null ? NIL : valueOf(String.valueOf(value));
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<TextBlock> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(3, NIL, ParameterCategory.STRING);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Textblock");
		}

		@Override
		protected String encodeNotNIL(TextBlock data) {
			return data.getValue();
		}

		@Override
		protected TextBlock decodeNotNIL(String data) {
			return new TextBlock(data);
		}

		/** Every text is a text block, so decoding can't fail. */
		@NotNull
		@Override
		public TextBlock decode(@NotNull String data) {
			return data.isEmpty() ? NIL : decodeNotNIL(data);
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

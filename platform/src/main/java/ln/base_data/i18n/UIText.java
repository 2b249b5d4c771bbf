/*
 * A translatable one-line text made of texts per language plus parameters, built through DE,
 * GLOBAL, the textDE and textGlobal builders or iif. createPlainData turns a text into a plain
 * Text, and the nested Type encodes texts and parameters through UIUnicodeCodec. Unlike
 * UITextBlock it implements TextData, with getValue taken from getText.
 */
package ln.base_data.i18n;

import java.util.Map;

import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;

import org.jetbrains.annotations.NotNull;

/**
 * A translatable single-line text.
 */
public final class UIText extends UIUnicodeData<UIText, Text> implements TextData<UIText> {

	private static final long serialVersionUID = 1L;

	public static final UIText NIL = new UIText(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private UIText(ValueType valueType) {
		super(valueType);
	}

	private UIText(Map<String, String> texts, Map<String, ?> params) {
		super(texts, params);
	}

	/**
	 * A German text (translated where a translation is known).
	 */
	@NotNull
	public static UIText DE(@NotNull String text) {
		// One German entry and an empty parameter map; Map.of throws NullPointerException for a
		// null text.
		return new UIText(Map.of(GERMAN, text), Map.of());
	}

	/**
	 * A text that stands as it is in every language.
	 */
	@NotNull
	public static UIText GLOBAL(@NotNull String text) {
		return new UIText(Map.of(GLOBAL_LANGUAGE, text), Map.of());
	}

	@NotNull
	public static UIUnicodeBuilder<UIText, Text>.TextPart textDE(@NotNull String pattern) {
		return new UIUnicodeBuilder<UIText, Text>(UIText::new).text(GERMAN, pattern);
	}

	@NotNull
	public static UIUnicodeBuilder<UIText, Text>.TextPart textDE(@NotNull CharSequence pattern) {
		// pattern.toString() is a String, so this call picks the String overload rather than
		// calling itself.
		return textDE(pattern.toString());
	}

	@NotNull
	public static UIText DE(@NotNull CharSequence text) {
		// The String overload is chosen here, so there is no recursion.
		return DE(text.toString());
	}

	@NotNull
	public static UIUnicodeBuilder<UIText, Text>.TextPart textGlobal(@NotNull String pattern) {
		return new UIUnicodeBuilder<UIText, Text>(UIText::new).text(GLOBAL_LANGUAGE, pattern);
	}

	/**
	 * Chooses between two German patterns: iif(c).thenDE("..").otherwise("..").param(..).build().
	 */
	@NotNull
	public static Condition<UIText, Text> iif(boolean condition) {
		// The Condition gets the flag and UIText::new, so whichever pattern is chosen builds a
		// UIText.
		return new Condition<>(condition, UIText::new);
	}

	@NotNull
	@Override
	protected Text createPlainData(@NotNull String text) {
		return Text.safeValueOf(text);
	}

	/**
	 * The text in the display language.
	 */
	@NotNull
	@Override
	public String getValue() {
		return getText();
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<UIText> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(10, NIL, ParameterCategory.NONE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Übersetzbarer Text");
		}

		@Override
		protected String encodeNotNIL(UIText data) {
			// Stores every language's text and the parameters, not only the text for one language.
			return UIUnicodeCodec.encode(data.getTexts(), data.getParams());
		}

		@Override
		protected UIText decodeNotNIL(String data) {
			// Rebuilds through the private constructor, reading texts and parameters from the one
			// encoded string.
			return new UIText(UIUnicodeCodec.decodeTexts(data), UIUnicodeCodec.decodeParams(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

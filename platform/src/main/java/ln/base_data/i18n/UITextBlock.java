/*
 * A translatable text of any number of lines, built the same ways as UIText but with TextBlock as
 * its plain form. It implements no TextData and has no getValue. The nested Type encodes texts and
 * parameters through UIUnicodeCodec.
 */
package ln.base_data.i18n;

import java.util.Map;

import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;

/**
 * A translatable text of any number of lines.
 */
public final class UITextBlock extends UIUnicodeData<UITextBlock, TextBlock> {

	private static final long serialVersionUID = 1L;

	public static final UITextBlock NIL = new UITextBlock(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private UITextBlock(ValueType valueType) {
		super(valueType);
	}

	private UITextBlock(Map<String, String> texts, Map<String, ?> params) {
		super(texts, params);
	}

	/**
	 * A German text (translated where a translation is known).
	 */
	@NotNull
	public static UITextBlock DE(@NotNull String text) {
		// One German entry and an empty parameter map; Map.of throws NullPointerException for a
		// null text.
		return new UITextBlock(Map.of(GERMAN, text), Map.of());
	}

	/**
	 * A text that stands as it is in every language.
	 */
	@NotNull
	public static UITextBlock GLOBAL(@NotNull String text) {
		return new UITextBlock(Map.of(GLOBAL_LANGUAGE, text), Map.of());
	}

	@NotNull
	public static UIUnicodeBuilder<UITextBlock, TextBlock>.TextPart textDE(@NotNull String pattern) {
		return new UIUnicodeBuilder<UITextBlock, TextBlock>(UITextBlock::new).text(GERMAN, pattern);
	}

	@NotNull
	public static UIUnicodeBuilder<UITextBlock, TextBlock>.TextPart textDE(@NotNull CharSequence pattern) {
		// pattern.toString() is a String, so this call picks the String overload rather than
		// calling itself.
		return textDE(pattern.toString());
	}

	@NotNull
	public static UITextBlock DE(@NotNull CharSequence text) {
		// The String overload is chosen here, so there is no recursion.
		return DE(text.toString());
	}

	@NotNull
	public static UIUnicodeBuilder<UITextBlock, TextBlock>.TextPart textGlobal(@NotNull String pattern) {
		return new UIUnicodeBuilder<UITextBlock, TextBlock>(UITextBlock::new).text(GLOBAL_LANGUAGE, pattern);
	}

	/**
	 * Chooses between two German patterns: iif(c).thenDE("..").otherwise("..").param(..).build().
	 */
	@NotNull
	public static Condition<UITextBlock, TextBlock> iif(boolean condition) {
		// The Condition gets the flag and UITextBlock::new, so whichever pattern is chosen builds
		// a UITextBlock.
		return new Condition<>(condition, UITextBlock::new);
	}

	@NotNull
	@Override
	protected TextBlock createPlainData(@NotNull String text) {
		// The plain form is a TextBlock rather than UIText's Text.
		return TextBlock.safeValueOf(text);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<UITextBlock> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(11, NIL, ParameterCategory.NONE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Übersetzbarer Textblock");
		}

		@Override
		protected String encodeNotNIL(UITextBlock data) {
			// Stores every language's text and the parameters, in the same format UIText and
			// UIName use.
			return UIUnicodeCodec.encode(data.getTexts(), data.getParams());
		}

		@Override
		protected UITextBlock decodeNotNIL(String data) {
			return new UITextBlock(UIUnicodeCodec.decodeTexts(data), UIUnicodeCodec.decodeParams(data));
		}

		/**
		 * Keeps TYPE a singleton across deserialization.
		 */
		private Object readResolve() {
			return TYPE;
		}
	}
}

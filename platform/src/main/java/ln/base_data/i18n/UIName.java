/*
 * A translatable name holding texts per language plus parameters, built through DE, GLOBAL, the
 * builder starters or iif. createPlainData is the hook that turns a text into a Name,
 * getGlobalName asks for the plain form under a LanguageTag.NIL context, and the nested Type
 * stores texts and parameters through UIUnicodeCodec.
 */
package ln.base_data.i18n;

import java.util.Map;

import ln.base_data.AbstractDataType;
import ln.base_data.ParameterCategory;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.LanguageTag;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A translatable name.
 */
public final class UIName extends UIUnicodeData<UIName, Name> implements NameData<UIName> {

	private static final long serialVersionUID = 1L;

	public static final UIName NIL = new UIName(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private UIName(ValueType valueType) {
		super(valueType);
	}

	private UIName(Map<String, String> texts, Map<String, ?> params) {
		super(texts, params);
	}

	/**
	 * A German text (translated where a translation is known).
	 */
	@NotNull
	public static UIName DE(@NotNull String text) {
		// Map.of gives one German entry and no parameters, and throws NullPointerException for a
		// null text.
		return new UIName(Map.of(GERMAN, text), Map.of());
	}

	/**
	 * A text that stands as it is in every language.
	 */
	@NotNull
	public static UIName GLOBAL(@NotNull String text) {
		return new UIName(Map.of(GLOBAL_LANGUAGE, text), Map.of());
	}

	/** The name as it stands in every language. */
	@NotNull
	public static UIName GLOBAL(@NotNull Name name) {
		// Takes the name's string form, so the result reads the same in every language.
		return GLOBAL(name.stringValue());
	}

	@NotNull
	public static UIUnicodeBuilder<UIName, Name>.TextPart nameDE(@NotNull String pattern) {
		// Starts a builder whose German pattern is completed by later builder calls; UIName::new
		// lets the builder create the final value despite the private constructors.
		return new UIUnicodeBuilder<UIName, Name>(UIName::new).text(GERMAN, pattern);
	}

	@NotNull
	public static UIUnicodeBuilder<UIName, Name>.TextPart nameGlobal(@NotNull String pattern) {
		return new UIUnicodeBuilder<UIName, Name>(UIName::new).text(GLOBAL_LANGUAGE, pattern);
	}

	/**
	 * Chooses between two German patterns: iif(c).thenDE("..").otherwise("..").param(..).build().
	 */
	@NotNull
	public static Condition<UIName, Name> iif(boolean condition) {
		// The Condition gets the flag and UIName::new, so whichever pattern is chosen builds a
		// UIName.
		return new Condition<>(condition, UIName::new);
	}

	@NotNull
	@Override
	protected Name createPlainData(@NotNull String text) {
		return Name.safeValueOf(text);
	}

	@NotNull
	@Override
	public Name getGlobalName() {
		return toPlainData(DataFormatContext.of(LanguageTag.NIL));
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends AbstractDataType<UIName> implements NameData.NameDataType<UIName> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(12, NIL, ParameterCategory.NONE);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Übersetzbarer Name");
		}

		@Override
		protected String encodeNotNIL(UIName data) {
			// Encodes the whole text map and the parameters, not only one language.
			return UIUnicodeCodec.encode(data.getTexts(), data.getParams());
		}

		@Override
		protected UIName decodeNotNIL(String data) {
			// Texts and parameters are both read from the same string that encodeNotNIL wrote.
			return new UIName(UIUnicodeCodec.decodeTexts(data), UIUnicodeCodec.decodeParams(data));
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}

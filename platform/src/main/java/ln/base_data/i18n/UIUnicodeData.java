package ln.base_data.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import ln.base_data.AbstractUnsortableData;
import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.locale.LanguageTag;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.text.TextData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.RMap;

/**
 * A text shown to the user in the user's language. It holds a text per language (key: the
 * two-letter language; {@link #GLOBAL_LANGUAGE} for a text that stands for every language) and
 * named parameters ("%1") that are formatted in the language shown and put into the text.
 *
 * @param <D> the plain data that the text gives for one language
 */
public abstract class UIUnicodeData<T extends UIUnicodeData<T, D>, D extends Data> extends AbstractUnsortableData<T> {

	private static final long serialVersionUID = 1L;

	public static final String GLOBAL_LANGUAGE = "";
	public static final String GERMAN = "de";

	private static final java.util.regex.Pattern TRANSLATOR_NOTE = java.util.regex.Pattern.compile("\\s*\\(DE:[^)]*\\)");

	private final LinkedHashMap<String, String> texts;
	private final LinkedHashMap<String, Data<?>> params;

	protected UIUnicodeData(ValueType valueType) {
		super(valueType);
		texts = new LinkedHashMap<>();
		params = new LinkedHashMap<>();
	}

	/**
	 * Parameters are kept as data: a Translatable as its data, anything else (numbers, strings) as
	 * its text.
	 */
	protected UIUnicodeData(@NotNull Map<String, String> texts, @NotNull Map<String, ?> params) {
		this.texts = new LinkedHashMap<>(texts);
		this.params = new LinkedHashMap<>();
		params.forEach((key, value) -> this.params.put(key, asData(value)));
	}

	private static Data<?> asData(@Nullable Object value) {
		if (value instanceof Data) {
			return (Data<?>) value;
		}
		if (value instanceof Translatable) {
			return ((Translatable) value).toData();
		}
		return TextBlock.safeValueOf(value == null ? null : String.valueOf(value));
	}

	@NotNull
	protected final Map<String, String> getTexts() {
		return Collections.unmodifiableMap(texts);
	}

	@NotNull
	protected final Map<String, Data<?>> getParams() {
		return Collections.unmodifiableMap(params);
	}

	/**
	 * The text for the context's language, falling back to the global, then the German text.
	 */
	@NotNull
	public String getText(@NotNull DataFormatContext context) {
		if (isNIL()) {
			return "";
		}
		String pattern = texts.get(context.getLanguageTag().getLegacyLanguage());
		if (pattern == null) {
			pattern = texts.get(GLOBAL_LANGUAGE);
		}
		if (pattern == null) {
			pattern = texts.get(GERMAN);
		}
		if (pattern == null) {
			pattern = texts.isEmpty() ? "" : texts.values().iterator().next();
		}
		// a note for the translators, e.g. "Partner (DE:MZ)", is not shown
		pattern = TRANSLATOR_NOTE.matcher(pattern).replaceAll("");
		return params.isEmpty() ? pattern : substitute(pattern, context);
	}

	/**
	 * The text in the display language.
	 */
	@NotNull
	public String getText() {
		return getText(DisplayDataFormatContextManager.getDisplayDataFormatContext());
	}

	/**
	 * The text for the context's language as plain data.
	 */
	@NotNull
	public D toPlainData(@NotNull DataFormatContext context) {
		return createPlainData(getText(context));
	}

	/**
	 * The text translated into the context's language, as plain data (the same as toPlainData).
	 */
	@NotNull
	public D translate(@NotNull DataFormatContext context) {
		return toPlainData(context);
	}

	/**
	 * The plain data for the context's language (the same as toPlainData).
	 */
	@NotNull
	public D getDefaultValue(@NotNull DataFormatContext context) {
		return toPlainData(context);
	}

	@NotNull
	protected abstract D createPlainData(@NotNull String text);

	/**
	 * The text of each language the value has, keyed by the language (NIL for the global text).
	 */
	@NotNull
	public ln.base_data.collection.ReadableDataMap<LanguageTag, D> getLocalizedTexts() {
		Map<LanguageTag, D> entries = new LinkedHashMap<>();
		for (String language : texts.keySet()) {
			LanguageTag tag = language.isEmpty() ? LanguageTag.NIL : LanguageTag.getLegacyLanguage(language);
			entries.put(tag, toPlainData(DataFormatContext.of(tag)));
		}
		return ln.base_data.collection.ReadableDataMap.copyOf(entries);
	}

	/** Whether the value has a text that is not empty in any language. */
	public boolean hasAtLeastOneNotNILValue() {
		return texts.values().stream().anyMatch(text -> text != null && !text.isEmpty());
	}

	// Replaces each parameter key in one pass, trying longer keys first so "%10" wins over "%1".
	private String substitute(String pattern, DataFormatContext context) {
		List<String> keys = new ArrayList<>(params.keySet());
		keys.sort((a, b) -> b.length() - a.length());
		StringBuilder result = new StringBuilder();
		int i = 0;
		outer:
		while (i < pattern.length()) {
			for (String key : keys) {
				if (!key.isEmpty() && pattern.startsWith(key, i)) {
					result.append(render(params.get(key), context));
					i += key.length();
					continue outer;
				}
			}
			result.append(pattern.charAt(i++));
		}
		return result.toString();
	}

	private static String render(@NotNull Data<?> value, @NotNull DataFormatContext context) {
		if (value instanceof UIUnicodeData) {
			return ((UIUnicodeData<?, ?>) value).getText(context);
		}
		if (value instanceof TextData) {
			// Keeps line breaks, which format (giving a one-line Text) would not.
			return ((TextData<?>) value).getValue();
		}
		return value.format(context).toString();
	}

	@Override
	protected boolean equalsNotNIL(T that) {
		UIUnicodeData<?, ?> other = that;
		return texts.equals(other.texts) && params.equals(other.params);
	}

	@Override
	protected int hashCodeNotNIL() {
		return texts.hashCode() * 31 + params.hashCode();
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return Text.safeValueOf(getText(context));
	}

	/**
	 * The first step of choosing a pattern by a condition.
	 */
	public static final class Condition<T extends UIUnicodeData<T, D>, D extends Data> {
		private final boolean condition;
		private final BiFunction<Map<String, String>, Map<String, Object>, T> factory;

		Condition(boolean condition, @NotNull BiFunction<Map<String, String>, Map<String, Object>, T> factory) {
			this.condition = condition;
			this.factory = factory;
		}

		/**
		 * The German pattern used where the condition holds.
		 */
		@NotNull
		public Then<T, D> thenDE(@NotNull String pattern) {
			return new Then<>(condition, pattern, factory);
		}
	}

	public static final class Then<T extends UIUnicodeData<T, D>, D extends Data> {
		private final boolean condition;
		private final String thenPattern;
		private final BiFunction<Map<String, String>, Map<String, Object>, T> factory;

		Then(boolean condition, String thenPattern, BiFunction<Map<String, String>, Map<String, Object>, T> factory) {
			this.condition = condition;
			this.thenPattern = thenPattern;
			this.factory = factory;
		}

		/**
		 * The German pattern used where the condition doesn't hold.
		 */
		@NotNull
		public UIUnicodeBuilder<T, D>.TextPart otherwise(@NotNull String pattern) {
			return new UIUnicodeBuilder<T, D>(factory).text(GERMAN, condition ? thenPattern : pattern);
		}
	}
}

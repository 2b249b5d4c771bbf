package ln.base_data.i18n;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds texts of one kind (T) from a pattern in a language and its named parameters.
 */
public final class UIUnicodeBuilder<T extends UIUnicodeData<T, D>, D extends Data> {

	private final BiFunction<Map<String, String>, Map<String, Object>, T> factory;

	UIUnicodeBuilder(@NotNull BiFunction<Map<String, String>, Map<String, Object>, T> factory) {
		this.factory = factory;
	}

	@NotNull
	TextPart text(@NotNull String language, @NotNull String pattern) {
		return new TextPart(language, pattern);
	}

	/**
	 * A pattern and its parameters; it can be built more than once, a parameter set again
	 * replaces the earlier value.
	 */
	public final class TextPart {
		private final Map<String, String> texts;
		private final Map<String, Object> params = new LinkedHashMap<>();

		private TextPart(@NotNull String language, @NotNull String pattern) {
			this.texts = Map.of(language, pattern);
		}

		/**
		 * @param value a Data, Translatable or any object (shown with String.valueOf)
		 */
		@NotNull
		public TextPart param(@NotNull String key, @Nullable Object value) {
			params.put(key, value);
			return this;
		}

		@NotNull
		public T build() {
			return factory.apply(texts, params);
		}
	}
}

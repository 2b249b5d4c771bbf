package com.calnolio.lisa.doc.html.translation;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The result of looking up the translation of a text or document part: the value to use and
 * whether it is a translation or the untranslated source.
 *
 * @param <T> the kind of value
 */
public final class TranslationResult<T> {

	/** The translation of the empty text: the empty text itself, counted as translated. */
	public static final TranslationResult<String> EMPTY_STRING = new TranslationResult<>("", true);

	private final T value;
	private final boolean translated;

	private TranslationResult(@NotNull T value, boolean translated) {
		this.value = Objects.requireNonNull(value);
		this.translated = translated;
	}

	/** The value is the translation. */
	@NotNull
	public static <T> TranslationResult<T> foundTranslation(@NotNull T translation) {
		return new TranslationResult<>(translation, true);
	}

	/** No translation exists; the value is the untranslated source. */
	@NotNull
	public static <T> TranslationResult<T> noTranslation(@NotNull T source) {
		return new TranslationResult<>(source, false);
	}

	@NotNull
	public T getTranslation() {
		return value;
	}

	public boolean isTranslatedSuccessfully() {
		return translated;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TranslationResult && ((TranslationResult<?>) o).translated == translated
				&& ((TranslationResult<?>) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return 31 * value.hashCode() + (translated ? 1 : 0);
	}

	@Override
	public String toString() {
		return (translated ? "translated: " : "untranslated: ") + value;
	}
}

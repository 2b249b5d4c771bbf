/*
 * Holds texts keyed by language tag in an unmodifiable copy that keeps the order of the given map,
 * so later changes to that map don't reach it. get looks up the exact tag string, so "de-DE" and
 * "de_DE" are different keys.
 */
package com.calnolio.document.locale;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.calnolio.base.scotty.BeamableObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text in several languages, by language tag (e.g. "de-DE").
 */
public final class TranslatableString extends BeamableObject {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> texts;

	private TranslatableString(Map<String, String> texts) {
		// The LinkedHashMap copy keeps the source map's iteration order, which Locale.translate_en
		// relies on when it takes the first text. The single-text factory gives one entry through
		// Map.of, which refuses null.
		this.texts = Collections.unmodifiableMap(new LinkedHashMap<>(texts));
	}

	@NotNull
	public static TranslatableString of(@NotNull Map<String, String> textsByLanguage) {
		return new TranslatableString(textsByLanguage);
	}

	@NotNull
	public static TranslatableString of(@NotNull String languageTag, @NotNull String text) {
		return new TranslatableString(Map.of(languageTag, text));
	}

	/** The text in the language, null where there is none. */
	@Nullable
	public String get(@NotNull String languageTag) {
		return texts.get(languageTag);
	}

	public Map<String, String> getTexts() {
		return texts;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TranslatableString && Objects.equals(((TranslatableString) o).texts, texts);
	}

	@Override
	public int hashCode() {
		return texts.hashCode();
	}

	@Override
	public String toString() {
		return texts.toString();
	}
}

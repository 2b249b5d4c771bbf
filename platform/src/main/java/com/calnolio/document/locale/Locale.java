package com.calnolio.document.locale;

import java.util.IllformedLocaleException;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The language documents and app texts are given in, by language tag (e.g. "de", "en-US").
 */
public final class Locale {

	public static final Locale ENGLISH = new Locale("en");

	private static final ThreadLocal<Locale> THREAD_LOCALE = new ThreadLocal<>();

	private final String languageTag;

	private Locale(@NotNull String languageTag) {
		this.languageTag = languageTag;
	}

	@NotNull
	public static Locale of(@NotNull String languageTag) {
		return new Locale(languageTag);
	}

	@NotNull
	public String getLanguageTag() {
		return languageTag;
	}

	/** The document language of the current thread, null where none is registered. */
	@Nullable
	public static Locale currentOrNull() {
		return THREAD_LOCALE.get();
	}

	/**
	 * Makes the locale the document language of the current thread; a tag that is no well-formed
	 * language tag is refused and handed to the error handler.
	 */
	public static void registerToThread(@NotNull Locale locale, @NotNull Consumer<? super Exception> onError) {
		try {
			new java.util.Locale.Builder().setLanguageTag(locale.languageTag);
		} catch (IllformedLocaleException e) {
			onError.accept(e);
			return;
		}
		THREAD_LOCALE.set(locale);
	}

	/** Removes the document language of the current thread. */
	public static void clearFromThread() {
		THREAD_LOCALE.remove();
	}

	/**
	 * The English text; else the first text given (texts are kept in the order given), else "".
	 */
	@NotNull
	public static String translate_en(@NotNull TranslatableString text) {
		String english = text.get(ENGLISH.languageTag);
		if (english != null) {
			return english;
		}
		return text.getTexts().values().stream().findFirst().orElse("");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Locale && ((Locale) o).languageTag.equalsIgnoreCase(languageTag);
	}

	@Override
	public int hashCode() {
		return Objects.hash(languageTag.toLowerCase(java.util.Locale.ROOT));
	}

	@Override
	public String toString() {
		return languageTag;
	}
}

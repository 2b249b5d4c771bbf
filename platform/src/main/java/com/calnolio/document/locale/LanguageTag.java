package com.calnolio.document.locale;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A language tag in the form language_COUNTRY (e.g. "de_DE"), also used as model locale key.
 */
public final class LanguageTag implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The tag, e.g. "de_DE". */
	@NotNull
	public final String value;

	private LanguageTag(@NotNull String value) {
		this.value = value;
	}

	@NotNull
	public static LanguageTag of(@NotNull String value) {
		return new LanguageTag(Objects.requireNonNull(value));
	}

	/**
	 * The tag of the locale, e.g. "de_DE" for {@link Locale#GERMANY}.
	 */
	@NotNull
	public static LanguageTag of(@NotNull Locale locale) {
		return new LanguageTag(locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry());
	}

	@NotNull
	public Locale toLocale() {
		int i = value.indexOf('_');
		return i < 0 ? new Locale(value) : new Locale(value.substring(0, i), value.substring(i + 1));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LanguageTag other && value.equals(other.value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}

package com.calnolio.lisa.locale;

import ln.base_data.locale.LanguageTag;

import org.jetbrains.annotations.NotNull;

/**
 * The languages the user interface is available in.
 */
public enum UILanguageTag {
	GERMAN("de-DE"),
	ENGLISH("en-US"),
	DUTCH("nl-NL"),
	FRENCH("fr-FR"),
	RUSSIAN("ru-RU"),
	CHINESE("zh-CN"),
	SPANISH("es-ES");

	@NotNull
	private final String tag;

	UILanguageTag(@NotNull String tag) {
		this.tag = tag;
	}

	@NotNull
	public LanguageTag getLanguageTag() {
		return LanguageTag.valueOf(tag);
	}

	/**
	 * The user interface locale of this language.
	 */
	@NotNull
	public UILocale getUILocale() {
		UILocale locale = UILocale.getUILocale(tag);
		if (locale == null) {
			throw new IllegalStateException("no user interface locale for " + tag);
		}
		return locale;
	}
}

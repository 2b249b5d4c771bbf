package com.calnolio.identifiable.shared.misc;

import com.calnolio.lisa.locale.UILocale;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The languages texts can be translated into.
 */
public final class TranslationUtil {

	private TranslationUtil() {
	}

	/**
	 * All languages a user can choose, German first.
	 */
	@NotNull
	public static UILocale[] getAllTranslatableUILocales() {
		return UILocale.getChoosableUILocales();
	}

	/**
	 * The translatable language with the given key.
	 */
	@NotNull
	public static UILocale getTranslatableUILocale(@NotNull String key) {
		return UILocale.getUILocale(key);
	}

	/**
	 * The language's name as the translation section shows it, e.g. "Deutsch".
	 */
	@NotNull
	public static String getNameInTranslationSection(@NotNull UILocale locale) {
		return locale.getLocale().getDisplayName(Locale.GERMAN);
	}
}

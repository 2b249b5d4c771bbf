package com.calnolio.identifiable.shared.misc;

import com.calnolio.lisa.locale.UILocale;

import java.util.Locale;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * The languages texts can be translated into.
 */
public final class TranslationUtil {

	/** The permission to administrate the translations (languages, translation projects). */
	public static final Permission TRANSLATION_ADMINISTRATION_PERMISSION = Permission.createPermission(true,
		"TranslationAdministration", "TranslationPermissions");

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
	 * The permission to translate texts into the language with the given key.
	 */
	@NotNull
	public static Permission createLanguageTranslationPermission(@NotNull String localeKey) {
		return Permission.createPermission(true, "Translate_" + localeKey, "TranslationPermissions");
	}

	/**
	 * The language's name as the translation section shows it, e.g. "Deutsch".
	 */
	@NotNull
	public static String getNameInTranslationSection(@NotNull UILocale locale) {
		return locale.getLocale().getDisplayName(Locale.GERMAN);
	}
}

package com.calnolio.identifiable.shared.misc;

import com.calnolio.lisa.locale.UILocale;

import java.util.Arrays;
import java.util.Locale;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * The languages texts can be translated into.
 */
public final class TranslationUtil {

	/** Held by whoever holds any translation permission: every one of them implies it. */
	public static final Permission AT_LEAST_ONE_TRANSLATION_PERMISSION = Permission.createPermission(true,
		"AnyTranslation", "TranslationPermissions");

	/** The permission to administrate the translations (languages, translation projects). */
	public static final Permission TRANSLATION_ADMINISTRATION_PERMISSION = Permission.createPermission(true,
		"TranslationAdministration", "TranslationPermissions", new Permission[] {AT_LEAST_ONE_TRANSLATION_PERMISSION});

	private TranslationUtil() {
	}

	/** The label of the choice that a string's German text differs from the source code text. */
	public static final ln.base_data.i18n.UIText DEVIANT_GERMAN_TRANSLATION_LABEL = ln.base_data.i18n.UIText.DE("Abweichender deutscher Text");

	/**
	 * All languages a user can choose, German first.
	 */
	@NotNull
	public static UILocale[] getAllTranslatableUILocales() {
		return UILocale.getChoosableUILocales();
	}

	/**
	 * The languages texts are translated into: all translatable ones but German, the language
	 * the texts are written in.
	 */
	@NotNull
	public static UILocale[] getForeignTranslatableUILocales() {
		return Arrays.stream(getAllTranslatableUILocales()).filter(locale -> !locale.equals(UILocale.German))
			.toArray(UILocale[]::new);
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
		return Permission.createPermission(true, "Translate_" + localeKey, "TranslationPermissions",
			new Permission[] {AT_LEAST_ONE_TRANSLATION_PERMISSION});
	}

	/**
	 * The language's name as the translation section shows it, e.g. "Deutsch".
	 */
	@NotNull
	public static String getNameInTranslationSection(@NotNull UILocale locale) {
		return locale.getLocale().getDisplayName(Locale.GERMAN);
	}
}

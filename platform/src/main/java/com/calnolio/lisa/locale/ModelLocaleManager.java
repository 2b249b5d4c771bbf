package com.calnolio.lisa.locale;

import com.calnolio.lisa.locale.spi.UITranslationService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.LanguageTag;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Translations of the names of model objects (by object id) into user interface languages.
 * An object without a translation for a language keeps its own name.
 */
public final class ModelLocaleManager {

	/** The name of the global model locale, the one of the names that stand in every language. */
	public static final UIName GLOBAL_NAME = UIName.DE("Global");

	/** The key of the global model locale. */
	public static final String GLOBAL_KEY = "____ global_key___";

	private static final ModelLocaleManager INSTANCE = new ModelLocaleManager();
	private static final ThreadLocal<String> THREAD_MODEL_LOCALE_KEY = new ThreadLocal<>();

	/** object id -> language key -> name */
	private final Map<Long, Map<String, NameData<?>>> translations = new ConcurrentHashMap<>();

	private ModelLocaleManager() {
	}

	@NotNull
	public static ModelLocaleManager getInstance() {
		return INSTANCE;
	}

	/** The key translations in the language of the tag are stored under. */
	@NotNull
	public static String getUILocaleKey(@NotNull LanguageTag languageTag) {
		UILocale locale = UILocale.getUILocale(languageTag);
		return locale != null ? locale.getKey() : languageTag.toLocale().toString();
	}

	/** Sets the language key of the model the current thread works on; null clears it. */
	public static void setThreadModelLocaleKey(@Nullable String key) {
		if (key == null) {
			THREAD_MODEL_LOCALE_KEY.remove();
		} else {
			THREAD_MODEL_LOCALE_KEY.set(key);
		}
	}

	@Nullable
	public static String getThreadModelLocaleKey() {
		return THREAD_MODEL_LOCALE_KEY.get();
	}

	/** The key of the model locale worked in now: that of the current thread, else the global one. */
	@NotNull
	public String getKey() {
		String key = THREAD_MODEL_LOCALE_KEY.get();
		return key != null ? key : GLOBAL_KEY;
	}

	/** Stores the object's name in the language; a NIL name removes it. */
	public void putTranslation(long objectID, @NotNull String languageKey, @NotNull NameData<?> name) {
		Map<String, NameData<?>> byLanguage = translations.computeIfAbsent(objectID, k -> new ConcurrentHashMap<>());
		if (name.isNIL()) {
			byLanguage.remove(languageKey);
		} else {
			byLanguage.put(languageKey, name);
		}
	}

	/** Forgets all translations of the object. */
	public void removeTranslations(long objectID) {
		translations.remove(objectID);
	}

	/** The object's name in the language, or its own name if there is no translation. */
	@NotNull
	public NameData<?> translate(long objectID, @NotNull NameData<?> name, @NotNull UITranslationService language) {
		Map<String, NameData<?>> byLanguage = translations.get(objectID);
		NameData<?> translated = byLanguage == null ? null : byLanguage.get(language.getKey());
		return translated != null ? translated : name;
	}

	/** The object's name in the language of the format context (the user interface language where it has none). */
	@NotNull
	public NameData<?> translate(long objectID, @NotNull NameData<?> name, @NotNull ln.base_data.locale.DataFormatContext context) {
		UITranslationService language = UILocaleManager.getTranslationService(context.getLanguageTag());
		return translate(objectID, name, language != null ? language : UILocaleManager.getTranslationService());
	}

	/** translate for the language, as text formatted for that language. */
	@NotNull
	public String translateToString(long objectID, @NotNull NameData<?> name, @NotNull UITranslationService language) {
		return translate(objectID, name, language).format(language.getDataFormatContext()).stringValue();
	}

	/** translate for the current user interface language, as display text. */
	@NotNull
	public String translateToString(long objectID, @NotNull NameData<?> name) {
		Data<?> translated = translate(objectID, name, UILocaleManager.getTranslationService());
		return DisplayDataFormatContextManager.toDisplayString(translated);
	}
}

/*
 * Holds one translated text for a UI language, with when and by whom it was last changed.
 * getDefaultContainer keeps one shared empty container per language key in a static map: it
 * creates the container on first request and returns the same instance afterwards. That instance
 * is mutable, so setTranslatedText on it changes what later callers see. createCopy gives an
 * independent container holding the same four values.
 */
package com.calnolio.adam.shared;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

/**
 * Container-Class that carries:
 * <br> Translation, Last Change Time, Last Change User and UI Language
 */
public class TranslationContainer implements Serializable {

	/**
	 * Shared by all callers of getDefaultContainer; entries are only ever added.
	 */
	private static Map<String, TranslationContainer> containers = new HashMap<String, TranslationContainer>();

	private String uiLanguageKey;
	private String translatedText;
	private UTC lastChangeUTC = UTC.NIL;
	private String lastChangeUser;

	public static TranslationContainer getDefaultContainer(String uiLanguageKey) {
		TranslationContainer container = containers.get(uiLanguageKey);
		if (container == null) {
			container = new TranslationContainer(uiLanguageKey, null, UTC.NIL, null);
			containers.put(uiLanguageKey, container);
		}
		return container;
	}

	public TranslationContainer(String uiLanguageKey, String translatedText, @NotNull UTC lastChangeUTC, String lastChangeUser) {
		this.uiLanguageKey = uiLanguageKey;
		this.translatedText = translatedText;
		this.lastChangeUTC = lastChangeUTC;
		this.lastChangeUser = lastChangeUser;
	}

	public String getTranslatedText() {
		return translatedText;
	}

	public @NotNull UTC getLastChangeUTC() {
		return lastChangeUTC;
	}

	public String getLastChangeUser() {
		return lastChangeUser;
	}

	public String getUILanguageKey() {
		return uiLanguageKey;
	}

	public void setTranslatedText(String actualText) {
		this.translatedText = actualText;
	}

	public TranslationContainer createCopy() {
		return new TranslationContainer(uiLanguageKey, translatedText, lastChangeUTC, lastChangeUser);
	}

}

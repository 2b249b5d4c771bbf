package com.calnolio.lisa.locale.uilangueandformatting;

import java.io.Serializable;

import com.calnolio.lisa.locale.UILocale;

import org.jetbrains.annotations.NotNull;

/**
 * A user's language setting that follows the application configuration: the given language, with
 * the date and number formats that language uses by default.
 */
public final class ApplicationConfigUILanguageAndFormattingHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private final UILocale uiLocale;

	public ApplicationConfigUILanguageAndFormattingHolder(@NotNull UILocale uiLocale) {
		this.uiLocale = uiLocale;
	}

	@NotNull
	public UILocale getUILocale() {
		return uiLocale;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ApplicationConfigUILanguageAndFormattingHolder
				&& ((ApplicationConfigUILanguageAndFormattingHolder) o).uiLocale.equals(uiLocale);
	}

	@Override
	public int hashCode() {
		return uiLocale.hashCode();
	}

	@Override
	public String toString() {
		return "ApplicationConfigUILanguageAndFormatting[" + uiLocale + "]";
	}
}

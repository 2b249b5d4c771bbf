package com.calnolio.lisa.locale.spi;

import java.text.Collator;
import java.util.Locale;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.LanguageTag;

import org.jetbrains.annotations.NotNull;

/**
 * A user interface language: how to sort and format for it, and the key translations are
 * stored under.
 */
public interface UITranslationService {

	/** The key translations in this language are stored under, e.g. "de_DE". */
	@NotNull
	String getKey();

	@NotNull
	LanguageTag getLanguageTag();

	@NotNull
	default Locale getLocale() {
		return getLanguageTag().toLocale();
	}

	@NotNull
	default DataFormatContext getDataFormatContext() {
		return DataFormatContext.of(getLanguageTag());
	}

	/** A new collator sorting texts in this language. */
	@NotNull
	default Collator getCollator() {
		return Collator.getInstance(getLocale());
	}
}

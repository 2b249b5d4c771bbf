/*
 * Bundles a user interface language with its number, negative number and date formats, and runs
 * code under that language. callInLocaleContext saves the current display format context, installs
 * one built from the language tag alone, runs the callable and then restores the saved context;
 * the three formats are only handed out by the getters.
 */
package com.calnolio.lisa.locale;

import java.util.concurrent.Callable;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import org.jetbrains.annotations.NotNull;

/**
 * A user interface language with its number and date formats, in which code can be run: data is
 * shown in that language while the code runs, and the previous context is restored afterwards.
 */
public final class LanguageAndFormattingContext {

	@NotNull
	private final UILanguageTag languageTag;
	@NotNull
	private final UINumberFormat numberFormat;
	@NotNull
	private final UINegativeNumberFormat negativeNumberFormat;
	@NotNull
	private final UIDateFormat dateFormat;

	public LanguageAndFormattingContext(@NotNull UILanguageTag languageTag, @NotNull UINumberFormat numberFormat,
			@NotNull UINegativeNumberFormat negativeNumberFormat, @NotNull UIDateFormat dateFormat) {
		this.languageTag = languageTag;
		this.numberFormat = numberFormat;
		this.negativeNumberFormat = negativeNumberFormat;
		this.dateFormat = dateFormat;
	}

	@NotNull
	public UILanguageTag getLanguageTag() {
		return languageTag;
	}

	@NotNull
	public UINumberFormat getNumberFormat() {
		return numberFormat;
	}

	@NotNull
	public UINegativeNumberFormat getNegativeNumberFormat() {
		return negativeNumberFormat;
	}

	@NotNull
	public UIDateFormat getDateFormat() {
		return dateFormat;
	}

	public <T> T callInLocaleContext(@NotNull Callable<T> callable) throws Exception {
		// Read before the switch so that the finally block can put it back, even when the callable
		// throws.
		DataFormatContext previous = DisplayDataFormatContextManager.getDisplayDataFormatContext();
		DisplayDataFormatContextManager.setDisplayDataFormatContext(DataFormatContext.of(languageTag.getLanguageTag()));
		try {
			// The callable's result or exception passes through unchanged. Nested calls unwind
			// correctly because each one holds its own previous context.
			return callable.call();
		} finally {
			DisplayDataFormatContextManager.setDisplayDataFormatContext(previous);
		}
	}
}

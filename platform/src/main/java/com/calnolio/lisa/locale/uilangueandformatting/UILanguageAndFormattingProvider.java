/*
 * An immutable value object holding the four settings. Its getters return them unchanged, and
 * equality, hash and text are built from all four.
 */
package com.calnolio.lisa.locale.uilangueandformatting;

import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;

import java.util.Objects;

import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import org.jetbrains.annotations.NotNull;

/**
 * A fixed choice of user interface language and formats.
 */
public final class UILanguageAndFormattingProvider implements LanguageAndFormattingProvider {

	@NotNull
	private final UILanguageTag languageTag;
	@NotNull
	private final UIDateFormat dateFormat;
	@NotNull
	private final UINumberFormat numberFormat;
	@NotNull
	private final UINegativeNumberFormat negativeNumberFormat;

	public UILanguageAndFormattingProvider(@NotNull UILanguageTag languageTag, @NotNull UIDateFormat dateFormat,
			@NotNull UINumberFormat numberFormat, @NotNull UINegativeNumberFormat negativeNumberFormat) {
		this.languageTag = languageTag;
		this.dateFormat = dateFormat;
		this.numberFormat = numberFormat;
		this.negativeNumberFormat = negativeNumberFormat;
	}

	@Override
	public UILanguageTag getUILanguageTag() {
		return languageTag;
	}

	@Override
	public UIDateFormat getUIDateFormat() {
		return dateFormat;
	}

	@Override
	public UINumberFormat getUINumberFormat() {
		return numberFormat;
	}

	@Override
	public UINegativeNumberFormat getUINegativeNumberFormat() {
		return negativeNumberFormat;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UILanguageAndFormattingProvider)) {
			return false;
		}
		UILanguageAndFormattingProvider that = (UILanguageAndFormattingProvider) o;
		// Two providers are equal only when all four settings match, so providers that differ only
		// in negative number format are not equal.
		return languageTag == that.languageTag && dateFormat.equals(that.dateFormat)
				&& numberFormat.equals(that.numberFormat) && negativeNumberFormat.equals(that.negativeNumberFormat);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal providers always have equal hashes.
		return Objects.hash(languageTag, dateFormat, numberFormat, negativeNumberFormat);
	}

	@Override
	public String toString() {
		// Lists the four settings in the order language, date format, number format, negative
		// number format, separated by ", ".
		return languageTag + ", " + dateFormat + ", " + numberFormat + ", " + negativeNumberFormat;
	}
}

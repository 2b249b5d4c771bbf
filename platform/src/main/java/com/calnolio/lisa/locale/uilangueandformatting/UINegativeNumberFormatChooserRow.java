/*
 * Dialog row for how negative numbers are written. It offers every UINegativeNumberFormat constant
 * and preselects the format reported by UILocaleManager. It passes the chosen format to the
 * manager's instance, and the box shows a sample number instead of the constant's name.
 */
package com.calnolio.lisa.locale.uilangueandformatting;

import java.util.Arrays;
import java.util.List;

import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_locale.UINegativeNumberFormat;

import org.jetbrains.annotations.NotNull;

/**
 * How negative numbers are written (minus sign or brackets).
 */
public class UINegativeNumberFormatChooserRow extends UILanguageAndFormattingChooserRow<UINegativeNumberFormat> {

	@Override
	@NotNull
	public String getKey() {
		return "UINegativeNumberFormatChooserKey";
	}

	@Override
	@NotNull
	public Data getCaption() {
		return UIText.DE("Negative Zahlen:");
	}

	@Override
	@NotNull
	public List<UINegativeNumberFormat> getChoices() {
		return Arrays.asList(UINegativeNumberFormat.values());
	}

	@Override
	@NotNull
	public UINegativeNumberFormat getCurrentValue() {
		// Read through a static method; apply below writes through getInstance().
		return UILocaleManager.getUINegativeNumberFormat();
	}

	@Override
	public void apply(@NotNull UINegativeNumberFormat value) {
		UILocaleManager.getInstance().setUINegativeNumberFormat(value);
	}

	/** An example, e.g. "-1234" or "(1234)". */
	@Override
	@NotNull
	public String getText(@NotNull UINegativeNumberFormat value) {
		// Only BRACKETED shows brackets, and every other constant shows a minus sign. For example,
		// MINUS_SIGN gives "-1234".
		return value == UINegativeNumberFormat.BRACKETED ? "(1234)" : "-1234";
	}
}

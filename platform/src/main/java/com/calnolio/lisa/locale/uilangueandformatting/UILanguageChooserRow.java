/*
 * Dialog row for the user interface language. It offers UILocale.getChoosableUILocales() and
 * preselects the locale reported by UILocaleManager. ChangeUILanguageAndFormattingAction
 * recognizes this row by its type: instead of calling apply, it hands the chosen locale's key to
 * its consumer.
 */
package com.calnolio.lisa.locale.uilangueandformatting;

import java.util.Arrays;
import java.util.List;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The user interface language.
 */
public class UILanguageChooserRow extends UILanguageAndFormattingChooserRow<UILocale> {

	@Override
	@NotNull
	public String getKey() {
		return "UILanguageChooserKey";
	}

	@Override
	@NotNull
	public Data getCaption() {
		return UIText.DE("Sprache:");
	}

	@Override
	@NotNull
	public List<UILocale> getChoices() {
		return Arrays.asList(UILocale.getChoosableUILocales());
	}

	@Override
	@NotNull
	public UILocale getCurrentValue() {
		return UILocaleManager.getUILocale();
	}

	@Override
	public void apply(@NotNull UILocale value) {
		// ChangeUILanguageAndFormattingAction does not call this; only other callers put a locale
		// in force this way.
		UILocaleManager.getInstance().setUILocale(value);
	}

	@Override
	@NotNull
	public String getText(@NotNull UILocale value) {
		// Shows the locale's name instead of its toString.
		return value.getName();
	}
}

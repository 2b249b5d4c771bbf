/*
 * Dialog row for the grouping and decimal separators. It offers every UINumberFormat constant and
 * preselects the format reported by UILocaleManager. It passes the chosen format to the manager's
 * instance, and the box shows each format as a sample number.
 */
package com.calnolio.lisa.locale.uilangueandformatting;

import java.util.Arrays;
import java.util.List;

import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_locale.UINumberFormat;

import org.jetbrains.annotations.NotNull;

/**
 * How numbers are written (grouping and decimal separator).
 */
public class UINumberFormatChooserRow extends UILanguageAndFormattingChooserRow<UINumberFormat> {

	@Override
	@NotNull
	public String getKey() {
		return "UINumberFormatChooserKey";
	}

	@Override
	@NotNull
	public Data getCaption() {
		return UIText.DE("Zahlenformat:");
	}

	@Override
	@NotNull
	public List<UINumberFormat> getChoices() {
		return Arrays.asList(UINumberFormat.values());
	}

	@Override
	@NotNull
	public UINumberFormat getCurrentValue() {
		return UILocaleManager.getUINumberFormat();
	}

	@Override
	public void apply(@NotNull UINumberFormat value) {
		UILocaleManager.getInstance().setUINumberFormat(value);
	}

	/** An example number, e.g. "1.234.567,89". */
	@Override
	@NotNull
	public String getText(@NotNull UINumberFormat value) {
		char g = value.getGroupingSeparator();
		// The left operand is the String "1", so each char is appended as text and not added as a
		// number. With grouping '.' and decimal ',' the result is "1.234.567,89".
		return "1" + g + "234" + g + "567" + value.getDecimalSeperator() + "89";
	}
}

/*
 * Dialog row for the date format. It offers every UIDateFormat constant and preselects the format
 * reported by UILocaleManager. It passes the chosen format to the manager's instance, and the box
 * shows each format by its toString because getText is not overridden.
 */
package com.calnolio.lisa.locale.uilangueandformatting;

import java.util.Arrays;
import java.util.List;

import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * How dates are written.
 */
public class UIDateFormatChooserRow extends UILanguageAndFormattingChooserRow<UIDateFormat> {

	@Override
	@NotNull
	public String getKey() {
		return "UIDateFormatChooserKey";
	}

	@Override
	@NotNull
	public Data getCaption() {
		return UIText.DE("Datumsformat:");
	}

	@Override
	@NotNull
	public List<UIDateFormat> getChoices() {
		// values() lists the constants in declaration order, so the box lists them in that order
		// too.
		return Arrays.asList(UIDateFormat.values());
	}

	@Override
	@NotNull
	public UIDateFormat getCurrentValue() {
		return UILocaleManager.getUIDateFormat();
	}

	@Override
	public void apply(@NotNull UIDateFormat value) {
		UILocaleManager.getInstance().setUIDateFormat(value);
	}
}

/*
 * Dialog row for the zoom. It offers five fixed percentages and preselects the one reported by
 * UILocaleManager's instance. It passes the chosen value back to that instance, and the box shows
 * each value with a percent sign.
 */
package com.calnolio.lisa.locale.uilangueandformatting;

import java.util.List;

import com.calnolio.lisa.locale.UILocaleManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The zoom of the user interface, in percent.
 */
public class UIZoomChooserRow extends UILanguageAndFormattingChooserRow<Integer> {

	@Override
	@NotNull
	public String getKey() {
		return "UIZoomChooserKey";
	}

	@Override
	@NotNull
	public Data getCaption() {
		return UIText.DE("Zoom:");
	}

	@Override
	@NotNull
	public List<Integer> getChoices() {
		// Steps of 25 from 100 to 200. A current zoom outside this list is not preselected.
		return List.of(100, 125, 150, 175, 200);
	}

	@Override
	@NotNull
	public Integer getCurrentValue() {
		return UILocaleManager.getInstance().getUIZoomPercent();
	}

	@Override
	public void apply(@NotNull Integer value) {
		UILocaleManager.getInstance().setUIZoomPercent(value);
	}

	@Override
	@NotNull
	public String getText(@NotNull Integer value) {
		// For example, 125 becomes "125 %".
		return value + " %";
	}
}

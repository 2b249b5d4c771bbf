package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;

import org.jetbrains.annotations.NotNull;

/**
 * A field for a whole number within bounds, bound to a panel model key.
 */
public class PanelNaturalFormattedNumberField extends FormattedNumberField {

	private final PanelNumberBinding binding = new PanelNumberBinding(this);

	/**
	 * @param width the preferred width in pixels
	 */
	public PanelNaturalFormattedNumberField(int width, double minValue, double maxValue) {
		super(width, new NaturalFormattedNumber(0L, true), minValue, maxValue);
	}

	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		binding.setModelAndKey(model, key);
	}
}

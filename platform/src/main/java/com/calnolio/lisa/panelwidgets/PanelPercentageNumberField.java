package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.field.PercentageNumberField;

import org.jetbrains.annotations.NotNull;

/**
 * A percentage field bound to a panel model key.
 */
public class PanelPercentageNumberField extends PercentageNumberField {

	private final PanelNumberBinding binding = new PanelNumberBinding(this);

	public PanelPercentageNumberField() {
	}

	public PanelPercentageNumberField(double minValue, double maxValue) {
		super(minValue, maxValue);
	}

	/** A field of the width in pixels for percentages between the bounds (fractions), with four decimals. */
	public PanelPercentageNumberField(int width, double minValue, double maxValue) {
		this(new PercentageNumber(0.0, 4, true), minValue, maxValue);
		setPreferredWidth(width);
	}

	public PanelPercentageNumberField(@NotNull PercentageNumber value, double minValue, double maxValue) {
		super(value, minValue, maxValue);
	}

	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		binding.setModelAndKey(model, key);
	}
}

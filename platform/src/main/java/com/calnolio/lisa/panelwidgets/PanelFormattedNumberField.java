package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;

import org.jetbrains.annotations.NotNull;

/**
 * A number field bound to a panel model key.
 */
public class PanelFormattedNumberField extends FormattedNumberField {

	private final PanelNumberBinding binding = new PanelNumberBinding(this);

	public PanelFormattedNumberField() {
	}

	public PanelFormattedNumberField(double minValue, double maxValue) {
		super(minValue, maxValue);
	}

	public PanelFormattedNumberField(@NotNull FormattedNumber value, double minValue, double maxValue) {
		super(value, minValue, maxValue);
	}

	public PanelFormattedNumberField(int width, @NotNull FormattedNumber value, double minValue, double maxValue) {
		super(width, value, minValue, maxValue);
	}

	/** A field of the width in pixels for whole numbers between the bounds. */
	public PanelFormattedNumberField(int width, double minValue, double maxValue) {
		super(width, new FormattedNumber(0L, 0, true), minValue, maxValue);
	}

	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		binding.setModelAndKey(model, key);
	}

	/** Given no width (preferred or minimum size, columns), at least as wide as 15 characters, as a panel's text field, so that an empty field placed without fill can be typed into. */
	@Override
	public java.awt.Dimension getPreferredSize() {
		java.awt.Dimension size = super.getPreferredSize();
		return isPreferredSizeSet() || isMinimumSizeSet() || getColumns() > 0 ? size : new java.awt.Dimension(Math.max(size.width, 15 * getColumnWidth()), size.height);
	}
}

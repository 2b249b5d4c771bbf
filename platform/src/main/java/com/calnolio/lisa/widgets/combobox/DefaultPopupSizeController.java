/*
 * Keeps one popup size in memory, starting from 250 by 200 with both further values 0; the scale
 * context is ignored when reading and when storing.
 */
package com.calnolio.lisa.widgets.combobox;

import com.calnolio.ui_scaling.dto.UIScaleContext;

/**
 * Keeps the popup size in memory, starting from a given size.
 */
public class DefaultPopupSizeController implements SelectionField.PopupSizeController {

	private SelectionField.PopupSize size;

	public DefaultPopupSizeController() {
		this(250, 200);
	}

	public DefaultPopupSizeController(int width, int height) {
		this.size = new SelectionField.PopupSize(width, height, 0, 0);
	}

	@Override
	public SelectionField.PopupSize getPopupSize(UIScaleContext context) {
		// Returns the stored object itself, so a get gives back exactly what the last setPopupSize
		// stored.
		return size;
	}

	@Override
	public void setPopupSize(SelectionField.PopupSize size, UIScaleContext context) {
		this.size = size;
	}
}

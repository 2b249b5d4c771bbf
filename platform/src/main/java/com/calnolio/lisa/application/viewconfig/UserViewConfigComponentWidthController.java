/*
 * Reads and writes a component width in the installed UIController's user view config under one
 * key, so controllers sharing a key share the width.
 */
package com.calnolio.lisa.application.viewconfig;

import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.util.ResizableComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the width of a resizable component in the user's view settings, under a key.
 */
public class UserViewConfigComponentWidthController implements ResizableComponent.ComponentWidthController {

	private final String key;

	public UserViewConfigComponentWidthController(@NotNull String key) {
		this.key = key;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@Override
	public int getComponentWidth() {
		Object width = UIController.getInstance().getUserViewConfig().getProperty(key);
		// Any stored Number counts; a missing or non-numeric value yields -1.
		return width instanceof Number ? ((Number) width).intValue() : -1;
	}

	@Override
	public void setComponentWidth(int width) {
		UIController.getInstance().getUserViewConfig().setProperty(key, width);
	}
}

/*
 * Multiplies a menu item's current font size by a context's scale factor, and leaves the font as
 * it is when the context or font is null or the factor is 1.0.
 */
package com.calnolio.lisa.widgets.menu;

import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Font;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Gives menu items the font size of a scale.
 */
final class MenuItemScaling {

	private MenuItemScaling() {
	}

	static void scale(JComponent item, @Nullable UIScaleContext scaleContext) {
		Font font = item.getFont();
		if (scaleContext != null && font != null && scaleContext.getScaleFactor() != 1.0) {
			item.setFont(font.deriveFont((float) (font.getSize2D() * scaleContext.getScaleFactor())));
		}
	}
}

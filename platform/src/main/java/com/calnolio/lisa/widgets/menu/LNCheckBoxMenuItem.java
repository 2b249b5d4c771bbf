package com.calnolio.lisa.widgets.menu;

import com.calnolio.ui_scaling.dto.UIScaleContext;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

import org.jetbrains.annotations.Nullable;

/**
 * A menu item that is switched on and off, with the font size of the given scale.
 */
public class LNCheckBoxMenuItem extends JCheckBoxMenuItem {

	public LNCheckBoxMenuItem(@Nullable UIScaleContext scaleContext) {
		MenuItemScaling.scale(this, scaleContext);
	}

	public LNCheckBoxMenuItem(@Nullable Action action, @Nullable UIScaleContext scaleContext) {
		super(action);
		MenuItemScaling.scale(this, scaleContext);
	}
}

package com.calnolio.lisa.widgets.menu;

import com.calnolio.ui_scaling.dto.UIScaleContext;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

import org.jetbrains.annotations.Nullable;

/**
 * A menu item that is one choice of a group of choices, with the font size of the given scale.
 */
public class LNRadioButtonMenuItem extends JRadioButtonMenuItem {

	public LNRadioButtonMenuItem(@Nullable UIScaleContext scaleContext) {
		MenuItemScaling.scale(this, scaleContext);
	}

	public LNRadioButtonMenuItem(@Nullable Action action, @Nullable UIScaleContext scaleContext) {
		super(action);
		MenuItemScaling.scale(this, scaleContext);
	}
}

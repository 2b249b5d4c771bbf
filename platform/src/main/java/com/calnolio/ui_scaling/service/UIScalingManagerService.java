package com.calnolio.ui_scaling.service;

import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import org.jetbrains.annotations.NotNull;

public class UIScalingManagerService {

	/** The screen resolution the interface is designed for (scale 1.0). */
	private static final int DESIGN_RESOLUTION = 96;

	/**
	 * The scale of the default screen: its resolution against 96 dpi, never below 1.0; 1.0 where
	 * there is no screen.
	 */
	@NotNull
	public static UIScaleContext getDefaultUIScaleContext() {
		if (GraphicsEnvironment.isHeadless()) {
			return new UIScaleContext(1.0);
		}
		return new UIScaleContext(Math.max(1.0, Toolkit.getDefaultToolkit().getScreenResolution() / (double) DESIGN_RESOLUTION));
	}
}

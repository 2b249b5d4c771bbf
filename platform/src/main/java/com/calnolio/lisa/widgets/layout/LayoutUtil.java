package com.calnolio.lisa.widgets.layout;

import java.awt.Insets;

/**
 * Constants shared by the layouts.
 */
public final class LayoutUtil {

	/**
	 * No insets on any side. Shared: callers must not change it (layouts copy the insets they are given).
	 */
	public static final Insets INSETS_0_0_0_0 = new Insets(0, 0, 0, 0);

	private LayoutUtil() {
	}
}

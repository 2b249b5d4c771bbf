package com.calnolio.lisa.widgets.seperators;

import javax.swing.JSeparator;

/**
 * Makes separator lines.
 */
public final class SeparatorFactory {

	private SeparatorFactory() {
	}

	/** @param orientation SwingConstants.HORIZONTAL (0) or VERTICAL */
	public static JSeparator createJSeparator(int orientation) {
		return new JSeparator(orientation);
	}
}

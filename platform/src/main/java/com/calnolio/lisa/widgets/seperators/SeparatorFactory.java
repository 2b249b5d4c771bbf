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
		JSeparator separator = new JSeparator(orientation);
		// as on the screen, also where no peer answers for it (a form's minimum width would take the width it was laid out at)
		separator.setMinimumSize(new java.awt.Dimension(1, 1));
		return separator;
	}
}

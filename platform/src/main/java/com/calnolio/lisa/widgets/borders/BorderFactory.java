/*
 * Makes borders through one shared default instance whose methods pass straight on to Swing's
 * border factory. The protected constructor allows subclasses that override single methods, while
 * callers keep using the same factory calls.
 */
package com.calnolio.lisa.widgets.borders;

import java.awt.Color;

import javax.swing.border.Border;

/**
 * Makes the borders of the program's widgets; a thin layer over Swing's border factory.
 */
public class BorderFactory {

	private static final BorderFactory DEFAULT = new BorderFactory();

	protected BorderFactory() {
	}

	public static BorderFactory getDefaultBorderFactory() {
		return DEFAULT;
	}

	public Border createLineBorder(Color color) {
		return javax.swing.BorderFactory.createLineBorder(color);
	}

	public Border createEmptyBorder(int top, int left, int bottom, int right) {
		return javax.swing.BorderFactory.createEmptyBorder(top, left, bottom, right);
	}

	public Border createMatteBorder(int top, int left, int bottom, int right, Color color) {
		return javax.swing.BorderFactory.createMatteBorder(top, left, bottom, right, color);
	}

	public Border createCompoundBorder(Border outside, Border inside) {
		return javax.swing.BorderFactory.createCompoundBorder(outside, inside);
	}

	/**
	 * This method is static, unlike the others, so a subclass cannot override it. It always gives
	 * Swing's own empty border, whichever way it is reached.
	 */
	public static Border createEmptyBorder() {
		return javax.swing.BorderFactory.createEmptyBorder();
	}
}

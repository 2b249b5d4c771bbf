package com.calnolio.lisa.util;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and fonts of the application's look and feel.
 */
public final class LookAndFeel {

	private LookAndFeel() {
	}

	public static final LNFont FONT_STANDARD = new LNFont(Font.SANS_SERIF, Font.PLAIN, LNFont.defaultSize());
	public static final LNFont FONT_STANDARD_BOLD = new LNFont(Font.SANS_SERIF, Font.BOLD, LNFont.defaultSize());

	public static final Color COLOR_FOREGROUND_RED = new Color(0xC0, 0x00, 0x00);
	public static final Color COLOR_HYPERLINK = new Color(0x00, 0x33, 0xCC);
}

/*
 * Holds the application's fixed colours and fonts as shared static constants and is never
 * instantiated. Every font takes its size from LNFont.defaultSize(), and title and print-header
 * fonts add or subtract a few points from it. The form panel, explorer and fading colours reuse
 * existing border and background colour objects instead of defining new values, so changing one of
 * those changes all of its aliases. getUIColor reads a colour from the current Swing look and feel
 * each time it is called, and fails rather than return null.
 */
package com.calnolio.lisa.util;

import java.awt.Color;
import java.awt.Font;

/**
 * Colours and fonts of the application's look and feel.
 */
public final class LookAndFeel {

	/**
	 * Private so that no instance is made; every member is static.
	 */
	private LookAndFeel() {
	}

	public static final LNFont FONT_STANDARD = new LNFont(Font.SANS_SERIF, Font.PLAIN, LNFont.defaultSize());
	public static final LNFont FONT_STANDARD_BOLD = new LNFont(Font.SANS_SERIF, Font.BOLD, LNFont.defaultSize());

	public static final Color COLOR_FOREGROUND_RED = new Color(0xC0, 0x00, 0x00);
	public static final Color COLOR_HYPERLINK = new Color(0x00, 0x33, 0xCC);

	public static final LNFont FONT_STANDARD_ITALIC = new LNFont(Font.SANS_SERIF, Font.ITALIC, LNFont.defaultSize());
	/**
	 * Or-ing the style flags gives bold and italic together; the size is two points above the
	 * standard size.
	 */
	public static final LNFont FONT_TITLE_ITALIC = new LNFont(Font.SANS_SERIF, Font.BOLD | Font.ITALIC, LNFont.defaultSize() + 2);
	/**
	 * One point smaller than the standard size.
	 */
	public static final LNFont FONT_PRINT_HEADER = new LNFont(Font.SANS_SERIF, Font.BOLD, LNFont.defaultSize() - 1);

	public static final Color COLOR_FOREGROUND_BLUE = new Color(0x00, 0x4C, 0x99);
	public static final Color COLOR_FOREGROUND_DARK_BLUE = new Color(0x00, 0x2B, 0x5C);
	public static final Color COLOR_FOREGROUND_GREEN = new Color(0x00, 0x80, 0x00);
	public static final Color COLOR_FOREGROUND_YELLOW = new Color(0xB0, 0x8C, 0x00);
	public static final Color COLOR_FOREGROUND_GREY = new Color(0x80, 0x80, 0x80);
	public static final Color COLOR_FOREGROUND_BERRY = new Color(0x9C, 0x1E, 0x5A);
	public static final Color COLOR_FOREGROUND_COUNTER_BOOKING_RED = new Color(0xB0, 0x30, 0x30);
	public static final Color COLOR_CAPTION_LABEL = new Color(0x44, 0x44, 0x44);

	public static final Color COLOR_APPLICATION_BACKGROUND_BLUE = new Color(0xE6, 0xEE, 0xF7);
	public static final Color COLOR_BACKGROUND_BLUE = new Color(0xD6, 0xE4, 0xF3);
	public static final Color COLOR_BACKGROUND_RED = new Color(0xF8, 0xD7, 0xD7);
	public static final Color COLOR_BACKGROUND_WHITE = Color.WHITE;
	public static final Color COLOR_BACKGROUND_YELLOW = new Color(0xFF, 0xF5, 0xC2);
	/** Fully transparent: the parent's background shows. */
	public static final Color TRANSPARENT_BACKGROUND = new Color(0, 0, 0, 0);

	public static final Color COLOR_BORDER_BLUE = new Color(0x7A, 0x9C, 0xC6);
	public static final Color COLOR_BORDER_DARK_GREY = new Color(0x66, 0x66, 0x66);
	public static final Color COLOR_BORDER_LIGHT_GREY = new Color(0xC8, 0xC8, 0xC8);
	public static final Color COLOR_BORDER_RED = new Color(0xC0, 0x30, 0x30);
	/**
	 * These aliases are the very same Color objects as the border colours they name, so any change
	 * to COLOR_BORDER_LIGHT_GREY or COLOR_BORDER_BLUE carries over to the form panel and explorer
	 * borders.
	 */
	public static final Color FORM_PANEL_BORDER_COLOR = COLOR_BORDER_LIGHT_GREY;
	public static final Color FORM_PANEL_BORDER_COLOR_EDIT = COLOR_BORDER_BLUE;
	public static final Color FORM_PANEL_BACKGROUND_COLOR = new Color(0xF4, 0xF7, 0xFB);
	public static final Color EXPLORER_BORDER_COLOR = COLOR_BORDER_LIGHT_GREY;
	/** The colour title components fade into. */
	public static final Color FADING_COLOR_TITLE_COMPONENTS = COLOR_BACKGROUND_BLUE;

	/** A fixed width font, e.g. for SQL. */
	public static final LNFont FONT_COURIER_NEW = new LNFont(Font.MONOSPACED, Font.PLAIN, LNFont.defaultSize());

	public static final Color COLOR_ENGAGE_LIGHT_BLUE = new Color(0x5B, 0xA4, 0xD9);
	public static final Color COLOR_ENGAGE_PURPLE = new Color(0x6A, 0x3D, 0x9A);

	/** The colour the Swing look and feel uses under the key (e.g. "Panel.background"). */
	public static Color getUIColor(String key) {
		// UIManager returns null for a key the current look and feel does not define; that case
		// becomes an IllegalArgumentException here, so callers never receive null.
		Color color = javax.swing.UIManager.getColor(key);
		if (color == null) {
			throw new IllegalArgumentException("The look and feel has no colour " + key);
		}
		return color;
	}
}

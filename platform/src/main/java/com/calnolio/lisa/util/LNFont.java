package com.calnolio.lisa.util;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;

/**
 * A font of the application's look and feel.
 */
public class LNFont extends Font {

	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_SIZE = 12;

	public LNFont(@NotNull String name, int style, int size) {
		super(name, style, size);
	}

	public LNFont(@NotNull Font font) {
		super(font);
	}

	/** The height in pixels of a content line in the default font. */
	public static int getDefaultContentHeigth() {
		return DEFAULT_SIZE + 8;
	}

	/** The line height of text in this font (ascent, descent and leading). */
	public int getFontMetricsHeight() {
		java.awt.Graphics2D g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
		try {
			return g.getFontMetrics(this).getHeight();
		} finally {
			g.dispose();
		}
	}

	@NotNull
	@Override
	public LNFont deriveFont(float size) {
		return new LNFont(super.deriveFont(size));
	}

	@NotNull
	@Override
	public LNFont deriveFont(int style) {
		return new LNFont(super.deriveFont(style));
	}

	/** This font in the size. */
	@NotNull
	public LNFont deriveFont(@NotNull ln.ui_data.font.FontSize size) {
		return deriveFont((float) size.getPoints());
	}

	/** This font bold and/or italic. */
	@NotNull
	public LNFont deriveFont(boolean bold, boolean italic) {
		return deriveFont((bold ? BOLD : PLAIN) | (italic ? ITALIC : PLAIN));
	}

	/** This font as a plain AWT font. */
	@NotNull
	public Font getAWTFont() {
		return new Font(getAttributes());
	}

	/** The default size. */
	static int defaultSize() {
		return DEFAULT_SIZE;
	}
}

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

	private LNFont(@NotNull Font font) {
		super(font);
	}

	/** The height in pixels of a content line in the default font. */
	public static int getDefaultContentHeigth() {
		return DEFAULT_SIZE + 8;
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

package com.calnolio.lisa.util;

/**
 * Maps the colour codes of accounts and positions to row formats.
 */
public final class RowFormatUtil {

	/** Colour codes: 1 is the default colour (blue), 2 red, 3 gray. */
	public static final byte COLOR_DEFAULT = 1;
	public static final byte COLOR_RED = 2;
	public static final byte COLOR_GRAY = 3;

	private RowFormatUtil() {
	}

	/** The content row format for the colour code; unknown codes get the default colour. */
	public static int getRowFormatID(byte color) {
		switch (color) {
			case COLOR_RED:
				return Resources.FORMAT_CONTENT_RED;
			case COLOR_GRAY:
				return Resources.FORMAT_CONTENT_GRAY;
			default:
				return Resources.FORMAT_CONTENT_BLUE;
		}
	}
}

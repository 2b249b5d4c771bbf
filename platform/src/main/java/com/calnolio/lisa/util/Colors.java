/*
 * Maps the integer codes TEXT through DISABLED to fixed AWT colours in an immutable map; get looks
 * a code up and rejects any code not in the map.
 */
package com.calnolio.lisa.util;

import java.awt.Color;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The application's colour palette, addressed by code.
 */
public final class Colors {

	public static final int TEXT = 10;
	public static final int ERROR = 20;
	public static final int OK = 30;
	public static final int WARNING = 40;
	public static final int INFO = 50;
	public static final int DISABLED = 60;

	private static final Map<Integer, Color> PALETTE = Map.of(
			TEXT, Color.BLACK,
			ERROR, new Color(200, 0, 0),
			OK, new Color(0, 128, 0),
			WARNING, new Color(220, 120, 0),
			INFO, new Color(0, 70, 160),
			DISABLED, new Color(128, 128, 128));

	private Colors() {
	}

	/** The colour of the code (one of the constants). */
	@NotNull
	public static Color get(int code) {
		// Map.of builds an immutable map whose get returns null for an absent key, so code 25
		// reaches the exception below.
		Color color = PALETTE.get(code);
		if (color == null) {
			throw new IllegalArgumentException("Unknown colour code: " + code);
		}
		return color;
	}
}

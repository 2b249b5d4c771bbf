package com.calnolio.lisa.widgets.table;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * The fill of a table cell: a plain colour, or a colour with a hatch pattern.
 */
public enum LNCellBackground {
	UNIQUE_WHITE(Color.WHITE, false),
	UNIQUE_LIGHT_GREY(new Color(0xEE, 0xEE, 0xEE), false),
	UNIQUE_GREY_BLUE(new Color(0xE4, 0xE9, 0xF0), false),
	UNIQUE_LIGHT_BLUE(new Color(0xE0, 0xEC, 0xFA), false),
	UNIQUE_BLUE(new Color(0xC6, 0xDA, 0xF4), false),
	UNIQUE_GREEN(new Color(0xCC, 0xEE, 0xCC), false),
	UNIQUE_LIGHT_GREEN(new Color(0xE6, 0xF6, 0xE6), false),
	UNIQUE_YELLOW(new Color(0xFF, 0xF6, 0xC8), false),
	UNIQUE_ORANGE(new Color(0xFF, 0xE0, 0xB8), false),
	UNIQUE_PURPLE(new Color(0xE8, 0xDC, 0xF4), false),
	UNIQUE_DATA_2(new Color(0xF4, 0xF7, 0xFB), false),
	PATTERN_GRAY(new Color(0xDD, 0xDD, 0xDD), true),
	PATTERN_BLUE(new Color(0xD0, 0xDF, 0xF2), true);

	private final Color color;
	private final boolean pattern;

	LNCellBackground(Color color, boolean pattern) {
		this.color = color;
		this.pattern = pattern;
	}

	@NotNull
	public Color getColor() {
		return color;
	}

	/** Whether a hatch pattern is drawn over the colour. */
	public boolean isPattern() {
		return pattern;
	}
}

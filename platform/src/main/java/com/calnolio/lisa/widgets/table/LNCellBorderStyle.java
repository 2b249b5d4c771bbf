package com.calnolio.lisa.widgets.table;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

/**
 * How one side of a table cell is drawn. A corner style marks the cell with a small triangle
 * instead of a line.
 */
public enum LNCellBorderStyle {
	NONE(null, 0, false, false),
	BLACK(Color.BLACK, 1, false, false),
	BLACK_DASHED(Color.BLACK, 1, true, false),
	BLACK_THICK(Color.BLACK, 2, false, false),
	GRAY(Color.GRAY, 1, false, false),
	LIGHT_GRAY(Color.LIGHT_GRAY, 1, false, false),
	BORDER_BLUE(new Color(0x7A, 0x9C, 0xC8), 1, false, false),
	DARK_BLUE_THICK(new Color(0x1F, 0x3A, 0x6B), 2, false, false),
	FORM_PANEL_BLUE_THICK(new Color(0x4A, 0x6E, 0xA8), 2, false, false),
	GRAY_CORNER(Color.GRAY, 1, false, true),
	RED_CORNER(Color.RED, 1, false, true);

	private final Color color;
	private final int thickness;
	private final boolean dashed;
	private final boolean corner;

	LNCellBorderStyle(Color color, int thickness, boolean dashed, boolean corner) {
		this.color = color;
		this.thickness = thickness;
		this.dashed = dashed;
		this.corner = corner;
	}

	/** The colour; null when nothing is drawn. */
	@Nullable
	public Color getColor() {
		return color;
	}

	public int getThickness() {
		return thickness;
	}

	public boolean isDashed() {
		return dashed;
	}

	public boolean isCorner() {
		return corner;
	}
}

package com.calnolio.lisa.locale;

/**
 * The size of the user interface's font, in percent of the normal size.
 */
public enum FontSize {
	FONT_SIZE_100(100),
	FONT_SIZE_110(110),
	FONT_SIZE_120(120);

	private final int percent;

	FontSize(int percent) {
		this.percent = percent;
	}

	public int getPercent() {
		return percent;
	}
}

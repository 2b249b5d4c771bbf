package com.calnolio.document.attribute;

/**
 * Sizes an icon is shown in, with their edge length in pixels.
 */
public enum IconSize
{
	XS(12),
	S(16),
	M(24),
	L(32),
	XL(48);

	private final int pixels;


	IconSize(int pixels)
	{
		this.pixels = pixels;
	}


	public int getPixels()
	{
		return pixels;
	}
}

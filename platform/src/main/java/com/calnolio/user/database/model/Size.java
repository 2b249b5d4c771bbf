/*
 * An immutable width and height. Equality compares both values.
 */
package com.calnolio.user.database.model;

import java.io.Serializable;

/**
 * A width and a height (of a box or window), in pixels.
 */
public final class Size implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int width;
	private final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Each call creates a new instance.
	 */
	public static Size valueOf(int width, int height) {
		return new Size(width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
	}

	@Override
	public int hashCode() {
		// For example, 3 by 4 gives 97. The sizes 0 by 31 and 1 by 0 both give 31.
		return width * 31 + height;
	}

	@Override
	public String toString() {
		// For example, 800 by 600 gives "800x600".
		return width + "x" + height;
	}
}

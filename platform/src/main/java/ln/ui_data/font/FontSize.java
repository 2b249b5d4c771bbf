/*
 * Immutable font size in points, ordered, compared and hashed by its point count alone; the
 * factory clamps sizes below one.
 */
package ln.ui_data.font;

import java.io.Serializable;

/**
 * The size of a font in points.
 */
public final class FontSize implements Serializable, Comparable<FontSize> {

	private static final long serialVersionUID = 1L;

	private final int points;

	private FontSize(int points) {
		this.points = points;
	}

	/** The size of the points; at least 1. */
	public static FontSize valueOf(int points) {
		// Clamping means valueOf(0) and valueOf(-5) both give 1pt, which equals valueOf(1).
		return new FontSize(Math.max(1, points));
	}

	public int getPoints() {
		return points;
	}

	@Override
	public int compareTo(FontSize other) {
		return Integer.compare(points, other.points);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FontSize && ((FontSize) o).points == points;
	}

	@Override
	public int hashCode() {
		return points;
	}

	@Override
	public String toString() {
		return points + "pt";
	}
}

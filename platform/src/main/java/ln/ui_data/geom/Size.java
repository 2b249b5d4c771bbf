/*
 * Immutable width and height pair with value equality; the factory accepts any ints, zero and
 * negative included.
 */
package ln.ui_data.geom;

import java.io.Serializable;

/**
 * A width and a height.
 */
public final class Size implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int width;
	public final int height;

	private Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static Size valueOf(int width, int height) {
		return new Size(width, height);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
	}

	@Override
	public int hashCode() {
		// For example, 3x4 hashes to 31*3+4 = 97.
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}

package com.calnolio.lisa.widgets.layout;

/**
 * Where the first line (of text) of a component lies: its distance from the top of the component and its height, both
 * in pixels. Layouts use it to line up the first lines of components that stand side by side.
 */
public final class FirstLineSize {

	private final int top;
	private final int height;

	public FirstLineSize(int top, int height) {
		this.top = top;
		this.height = height;
	}

	/** The distance of the first line from the top of the component. */
	public int getTop() {
		return top;
	}

	/** The height of the first line. */
	public int getHeight() {
		return height;
	}

	/** The distance of the bottom of the first line from the top of the component. */
	public int getBottom() {
		return top + height;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FirstLineSize && ((FirstLineSize) o).top == top && ((FirstLineSize) o).height == height;
	}

	@Override
	public int hashCode() {
		return 31 * top + height;
	}

	@Override
	public String toString() {
		return "FirstLineSize[top=" + top + ", height=" + height + "]";
	}
}

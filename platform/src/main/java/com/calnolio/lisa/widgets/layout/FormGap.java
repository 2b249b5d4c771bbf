package com.calnolio.lisa.widgets.layout;

/**
 * A space between form cells, in pixels.
 */
public final class FormGap {

	public static final FormGap NO_GAP = new FormGap(0);
	public static final FormGap GAP_BETWEEN_TOOL_BAR_BUTTONS = new FormGap(2);
	public static final FormGap MINOR_GAP = new FormGap(3);
	public static final FormGap DEFAULT_GAP = new FormGap(5);
	public static final FormGap GAP_BETWEEN_COLUMNS = new FormGap(8);
	public static final FormGap GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS = new FormGap(12);
	public static final FormGap GAP_BETWEEN_ROWS = new FormGap(12);
	public static final FormGap BLOCK_GAP = new FormGap(20);

	private final int size;

	private FormGap(int size) {
		this.size = size;
	}

	public static FormGap createCustomFormGap(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("negative gap " + size);
		}
		return new FormGap(size);
	}

	/** An empty border of this gap's size on all sides. */
	@org.jetbrains.annotations.NotNull
	public javax.swing.border.Border createEmptyBorder() {
		return createEmptyBorder(true, true, true, true);
	}

	/** An empty border of this gap's size on the chosen sides. */
	@org.jetbrains.annotations.NotNull
	public javax.swing.border.Border createEmptyBorder(boolean top, boolean left, boolean bottom, boolean right) {
		int gap = getSize();
		return javax.swing.BorderFactory.createEmptyBorder(top ? gap : 0, left ? gap : 0, bottom ? gap : 0, right ? gap : 0);
	}

	public int getSize() {
		return size;
	}

	/** The gap in pixels at the scale. */
	public int getPixels(@org.jetbrains.annotations.Nullable com.calnolio.ui_scaling.dto.UIScaleContext scaleContext) {
		return scaleContext == null ? size : scaleContext.scaleValue(size);
	}
}

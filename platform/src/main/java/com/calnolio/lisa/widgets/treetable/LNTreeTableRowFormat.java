package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import org.jetbrains.annotations.NotNull;

/**
 * How the rows of one kind look in a tree table: the cell format and height of a row, both for the plain row and for a
 * row shown expanded (with its drill-down in the node).
 */
public final class LNTreeTableRowFormat {

	private final LNCellFormat rowFormat;
	private final LNCellFormat expandedRowFormat;
	private final int height;
	private final int expandedHeight;

	/**
	 * @param height the height in unscaled pixels, for plain and expanded rows alike
	 */
	public LNTreeTableRowFormat(@NotNull LNCellFormat rowFormat, int height) {
		this(rowFormat, rowFormat, height, height);
	}

	/**
	 * @param height         the height of a plain row in unscaled pixels
	 * @param expandedHeight the height of an expanded row in unscaled pixels
	 */
	public LNTreeTableRowFormat(@NotNull LNCellFormat rowFormat, @NotNull LNCellFormat expandedRowFormat, int height, int expandedHeight) {
		this.rowFormat = rowFormat;
		this.expandedRowFormat = expandedRowFormat;
		this.height = height;
		this.expandedHeight = expandedHeight;
	}

	/** The format of a plain row. It is shared: callers must not change it. */
	@NotNull
	public LNCellFormat getRowFormat() {
		return rowFormat;
	}

	/** The format of an expanded row. It is shared: callers must not change it. */
	@NotNull
	public LNCellFormat getExpandedRowFormat() {
		return expandedRowFormat;
	}

	/**
	 * The height of a row.
	 *
	 * @param expanded     whether the row is shown expanded
	 * @param scaleContext the scaling of the display, or null for none
	 */
	public int getHeight(boolean expanded, UIScaleContext scaleContext) {
		int value = expanded ? expandedHeight : height;
		return scaleContext == null ? value : scaleContext.scaleValue(value);
	}
}

package com.calnolio.lisa.widgets.layout;

import java.awt.GridBagConstraints;

/**
 * Where a component sits in its form cell and in which directions it fills the cell.
 */
public class FormAlignment {

	public static final FormAlignment WEST = new FormAlignment(GridBagConstraints.LINE_START, GridBagConstraints.NONE);
	/** a label in front of a field: on the field's text baseline */
	public static final FormAlignment LABEL_WEST = new FormAlignment(GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE);
	public static final FormAlignment LABEL_EAST = new FormAlignment(GridBagConstraints.BASELINE_TRAILING, GridBagConstraints.NONE);
	public static final FormAlignment EAST = new FormAlignment(GridBagConstraints.LINE_END, GridBagConstraints.NONE);
	public static final FormAlignment CENTER = new FormAlignment(GridBagConstraints.CENTER, GridBagConstraints.NONE);
	public static final FormAlignment NORTH = new FormAlignment(GridBagConstraints.PAGE_START, GridBagConstraints.NONE);
	public static final FormAlignment NORTHWEST = new FormAlignment(GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE);
	public static final FormAlignment NORTHEAST = new FormAlignment(GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE);
	public static final FormAlignment SOUTH = new FormAlignment(GridBagConstraints.PAGE_END, GridBagConstraints.NONE);
	public static final FormAlignment HORIZONTAL_FILL = new FormAlignment(GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL);
	/** fills its cell in both directions, e.g. a message in a row set to take the height left over */
	public static final FormAlignment NORTH_FILL = new FormAlignment(GridBagConstraints.PAGE_START, GridBagConstraints.BOTH);
	public static final FormAlignment VERTICAL_FILL = new FormAlignment(GridBagConstraints.FIRST_LINE_START, GridBagConstraints.VERTICAL);
	public static final FormAlignment BOTH_FILL = new FormAlignment(GridBagConstraints.CENTER, GridBagConstraints.BOTH);

	private final int anchor;
	private final int fill;

	protected FormAlignment(int anchor, int fill) {
		this.anchor = anchor;
		this.fill = fill;
	}

	/** the GridBagConstraints anchor */
	public int getAnchor() {
		return anchor;
	}

	/** the GridBagConstraints fill */
	public int getFill() {
		return fill;
	}
}

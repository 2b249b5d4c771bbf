package com.calnolio.lisa.widgets.layout;

/**
 * Alignments that keep a component centered in its form cell.
 */
public final class VisibleCenterAlignment {

	/** Centered in the cell, at its preferred size. */
	public static final FormAlignment VISIBLE_CENTER = FormAlignment.CENTER;

	private VisibleCenterAlignment() {
	}
}

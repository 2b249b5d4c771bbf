/*
 * Describes an immutable A4 page with one margin on all sides and converts it to an AWT PageFormat
 * on demand. withLandscape yields a copy rather than changing the instance.
 */
package com.calnolio.lisa.util.print;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * A paper size, orientation and margin.
 */
public final class LNPageFormat {

	/**
	 * At 72 points to the inch and 2.54 cm to the inch, this is about 28.35 points per cm, so A4
	 * comes to about 595 by 842 points.
	 */
	private static final double POINTS_PER_CM = 72 / 2.54;
	private static final double A4_WIDTH = 21.0 * POINTS_PER_CM;
	private static final double A4_HEIGHT = 29.7 * POINTS_PER_CM;

	/** A4 landscape with 2 cm margins. */
	public static final LNPageFormat DEFAULT_A4_LANDSCAPE_2 = new LNPageFormat(true, 2.0);
	/** A4 portrait with 2 cm margins. */
	public static final LNPageFormat DEFAULT_A4_PORTRAIT_2 = new LNPageFormat(false, 2.0);

	private final boolean landscape;
	private final double marginCm;

	private LNPageFormat(boolean landscape, double marginCm) {
		this.landscape = landscape;
		this.marginCm = marginCm;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public LNPageFormat withLandscape(boolean landscape) {
		return new LNPageFormat(landscape, marginCm);
	}

	public PageFormat toPageFormat() {
		Paper paper = new Paper();
		double margin = marginCm * POINTS_PER_CM;
		paper.setSize(A4_WIDTH, A4_HEIGHT);
		// A 2 cm margin is about 56.7 points, leaving about 482 by 728 points to print on.
		paper.setImageableArea(margin, margin, A4_WIDTH - 2 * margin, A4_HEIGHT - 2 * margin);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		// The paper is always set up portrait; landscape comes only from the orientation.
		format.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return format;
	}
}

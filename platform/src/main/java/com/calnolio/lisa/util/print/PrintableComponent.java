package com.calnolio.lisa.util.print;

import java.awt.Dimension;

/**
 * Something that can be printed over several pages.
 */
public interface PrintableComponent {

	/** The full size of what is printed, in its own coordinates. */
	Dimension getPrintSize();

	/** Called once before the pages are drawn. */
	void preparePrinting();

	/** Draws the context's print area into its graphics. */
	void print(PrintContext context);

	/** Y positions where a new page should preferably start. */
	int[] getPreferredVerticalPageBreaks();

	/** X positions where a new page should preferably start. */
	int[] getPreferredHorizontalPageBreaks();

	/** The width at the left repeated on every page (e.g. a row header); 0 for none. */
	int getHorizontalRepeatingWidth();

	/** The height at the top repeated on every page (e.g. a column header); 0 for none. */
	int getVerticalRepeatingHeight();
}

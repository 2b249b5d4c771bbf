package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.widgets.table.LNCellFormat;

/**
 * A row standing for the rows a visibility filter hides below a node, e.g. to tell that only rows
 * with zero values are there.
 */
public interface VisibilityInformationNode {

	/** The hidden row whose format the information row takes over. */
	Object getFormatNode();

	/** The format of the information row, derived from the standard format of its cells. */
	LNCellFormat getFormat(LNCellFormat standard);
}

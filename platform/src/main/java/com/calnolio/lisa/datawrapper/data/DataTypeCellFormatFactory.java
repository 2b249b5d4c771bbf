package com.calnolio.lisa.datawrapper.data;

import javax.swing.SwingConstants;

import com.calnolio.lisa.widgets.table.LNCellFormat;

/**
 * The cell formats for values of the data types. Shared instances: clone before changing.
 */
public final class DataTypeCellFormatFactory {

	/** Text, left aligned. */
	public static final LNCellFormat STRING_FORMAT_LEFT = new LNCellFormat(SwingConstants.LEFT, true);

	private DataTypeCellFormatFactory() {
	}
}

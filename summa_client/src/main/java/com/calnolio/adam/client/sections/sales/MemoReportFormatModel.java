/*
 * Formats the memo report's tree table. It sets fixed widths for columns 0, 2, 3 and 4, gives
 * every node an empty symbol, and uses a centered, non-traversable label for the first column
 * only.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableFormatModel;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Format model for the memo report.
 * 
 *
 */
public class MemoReportFormatModel extends DefaultLNTreeTableFormatModel {
	private static final LNCellFormat firstColumnLabelFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER;

	public MemoReportFormatModel() {
		// Column 1 is left at its default width.
		setColumnWidth(0, 175);

		setColumnWidth(2, 150);
		setColumnWidth(3, 150);
		setColumnWidth(4, 300);
	}

	@NotNull
	@Override
	public Symbol getSymbol(Object node) {

		// Every node gets the same empty symbol, whatever it is.
		return Symbol.EMPTY_16;

	}

	@Override
	public LNCellFormat getColumnLabelFormat(int row, int col, boolean transientData) {
		if (col == 0) {
			// All other columns fall back to the default label format.
			return firstColumnLabelFormat;
		}
		return super.getColumnLabelFormat(row, col, transientData);
	}
}

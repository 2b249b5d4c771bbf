package com.calnolio.lisa.doc.html.dynamicreport;

import com.calnolio.lisa.doc.html.MediaPart;

import org.jetbrains.annotations.Nullable;

/**
 * The content of a generated report table: its rows by key and the content of each cell.
 */
@SuppressWarnings("rawtypes")
public interface DynamicMediaDocumentReportData {

	/** Whether there is a table to build at all. */
	boolean isReportBuildable();

	/** The text above the table, or null for none. */
	@Nullable
	MediaPart getReportDescription();

	boolean isColumnVisible(DynamicMediaDocumentReportColumn column);

	String[] getRowKeys();

	/** The content of a cell: inline contents and blocks. */
	MediaPart[] getCellContent(DynamicMediaDocumentReportColumn column, String rowKey, int rowIndex);
}

package com.calnolio.lisa.doc.html.dynamicreport;

/**
 * What a generated report table shows: its columns, a headline row, a description above.
 */
@SuppressWarnings("rawtypes")
public interface DynamicMediaDocumentReportConfiguration {

	DynamicMediaDocumentReportColumn[] getColumns();

	boolean showHeadlineRow();

	/** Whether the data's description is put above the table. */
	boolean showReportTableDescription();
}

package com.calnolio.fi_report.export;

import org.jetbrains.annotations.NotNull;

/**
 * A kind of file a report is exported to, e.g. an Excel workbook.
 */
public interface ExportType {

	/** The extension of the files written, without the dot (e.g. "xlsx"). */
	@NotNull
	String getFileExtension();

	/** The media type of the files written (e.g. for downloads). */
	@NotNull
	String getMimeType();
}

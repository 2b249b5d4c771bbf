package com.calnolio.fi_report.export;

import org.jetbrains.annotations.NotNull;

/**
 * The export types every installation offers.
 */
public enum ExportTypeDefaults implements ExportType {

	/** An Excel workbook (Office Open XML). */
	EXCEL("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
	/** A PDF document. */
	PDF("pdf", "application/pdf"),
	/** Comma separated values. */
	CSV("csv", "text/csv");

	@NotNull
	private final String fileExtension;
	@NotNull
	private final String mimeType;

	ExportTypeDefaults(@NotNull String fileExtension, @NotNull String mimeType) {
		this.fileExtension = fileExtension;
		this.mimeType = mimeType;
	}

	@NotNull
	@Override
	public String getFileExtension() {
		return fileExtension;
	}

	@NotNull
	@Override
	public String getMimeType() {
		return mimeType;
	}
}

/*
 * Carries a report's name and serialized bytes for export; the byte array is copied on the way in
 * and out.
 */
package com.calnolio.sarah.shared.container.excel;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A report to export: its name and its serialized data.
 */
public class ReportExportContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String reportName;
	@NotNull
	private final byte[] reportData;

	public ReportExportContainer(@NotNull String reportName, @NotNull byte[] reportData) {
		this.reportName = reportName;
		// The copy keeps later writes to the caller's array from changing the stored data.
		this.reportData = reportData.clone();
	}

	@NotNull
	public String getReportName() {
		return reportName;
	}

	@NotNull
	public byte[] getReportData() {
		return reportData.clone();
	}
}

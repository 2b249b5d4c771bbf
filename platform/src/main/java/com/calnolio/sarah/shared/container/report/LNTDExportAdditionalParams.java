package com.calnolio.sarah.shared.container.report;

import com.calnolio.lisa.time.MonthRange;

import org.jetbrains.annotations.NotNull;

/**
 * The values of one run of the data export: the file to write and the months to export.
 */
public class LNTDExportAdditionalParams extends ReportAdditionalParams {

	private static final long serialVersionUID = 1L;

	private final String exportFilePath;
	private final MonthRange monthRange;

	public LNTDExportAdditionalParams(@NotNull String exportFilePath, @NotNull MonthRange monthRange) {
		this.exportFilePath = exportFilePath;
		this.monthRange = monthRange;
	}

	@NotNull
	public String getExportFilePath() {
		return exportFilePath;
	}

	@NotNull
	public MonthRange getMonthRange() {
		return monthRange;
	}
}

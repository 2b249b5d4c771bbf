package com.calnolio.summa.shared.container.report.lntd;

import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import org.jetbrains.annotations.NotNull;

/**
 * The result of an export into a zipped file: the key under which the server offers the file
 * for download.
 */
public class LNTDReportResultContainer extends ReportResultContainer
{
	private static final long serialVersionUID = 1L;

	@NotNull
	private final String zippedFileKey;

	public LNTDReportResultContainer(@NotNull String zippedFileKey)
	{
		this.zippedFileKey = zippedFileKey;
	}

	@NotNull
	public String getZippedFileKey()
	{
		return zippedFileKey;
	}
}

package com.calnolio.sarah.shared.container.report;

import com.calnolio.lisa.report.SimpleTableReport;

import org.jetbrains.annotations.Nullable;

/**
 * The result of a change event report: the table of the change events found; null when the
 * search found nothing to show.
 */
public class ChangeEventReportResultContainer extends ReportResultContainer {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final SimpleTableReport changeEventSimpleTableReport;

	public ChangeEventReportResultContainer(@Nullable SimpleTableReport changeEventSimpleTableReport) {
		this.changeEventSimpleTableReport = changeEventSimpleTableReport;
	}

	@Nullable
	public SimpleTableReport getChangeEventSimpleTableReport() {
		return changeEventSimpleTableReport;
	}
}

package com.calnolio.sarah.server.model.export;

import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;

import org.jetbrains.annotations.NotNull;

/**
 * A report run that exports data; it publishes its files through the executor.
 */
public abstract class ExportBuilder extends ReportBuilder {

	protected final ReportExecutor reportExecutor;

	protected ExportBuilder(long reportNodeOID, @NotNull ReportExecutor reportExecutor) {
		super(reportNodeOID);
		this.reportExecutor = reportExecutor;
	}

	@NotNull
	public ReportExecutor getReportExecutor() {
		return reportExecutor;
	}
}

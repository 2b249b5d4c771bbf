package com.calnolio.sarah.server.model.export;

import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

	/**
	 * @throws UserAbortedException if the user asked to stop the run (never without a controller)
	 */
	protected void checkAbort(@Nullable UserAbortController abortController) throws UserAbortedException {
		if (abortController != null) {
			abortController.checkUserAborted();
		}
	}
}

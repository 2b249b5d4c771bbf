package com.calnolio.sarah.server.model.export;

import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;

import ln.imdb.DatabaseAccess;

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

	/**
	 * Checks for an abort, then lets write accesses that wait for the database run in the middle
	 * of a long export in a read access (see {@link DatabaseAccess#renewIfWritersWait()}).
	 *
	 * @return whether the model access was renewed, so objects read before must be read anew;
	 *         false outside a database access, in a write access or when no writer waits
	 * @throws UserAbortedException if the user asked to stop the run
	 */
	protected boolean requestNewModelAccess(@Nullable UserAbortController abortController) throws UserAbortedException {
		checkAbort(abortController);
		return DatabaseAccess.isInProgress() && DatabaseAccess.current().renewIfWritersWait();
	}
}

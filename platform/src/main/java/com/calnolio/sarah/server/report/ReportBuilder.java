package com.calnolio.sarah.server.report;

import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import org.jetbrains.annotations.NotNull;

/**
 * Makes one run of a report.
 */
public abstract class ReportBuilder {

	protected final long reportNodeOID;

	protected ReportBuilder(long reportNodeOID) {
		this.reportNodeOID = reportNodeOID;
	}

	/** The object ID of the report node whose configuration is run. */
	public long getReportNodeOID() {
		return reportNodeOID;
	}

	/**
	 * @throws UserAbortedException if the user stopped the run
	 */
	@NotNull
	public abstract ReportResultContainer generate(@NotNull ProcessLogger logger, @NotNull ReportAdditionalParams additionalParams)
			throws UserAbortedException;
}

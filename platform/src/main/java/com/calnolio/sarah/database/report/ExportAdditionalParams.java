package com.calnolio.sarah.database.report;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;

import org.jetbrains.annotations.NotNull;

/**
 * The values of an export run as the server sees them: those the user gave, and the controller
 * through which the user may stop the run.
 */
public class ExportAdditionalParams extends ReportAdditionalParams {

	private static final long serialVersionUID = 1L;

	private final ReportAdditionalParams additionalParams;
	private final transient UserAbortController abortController;

	public ExportAdditionalParams(@NotNull ReportAdditionalParams additionalParams, @NotNull UserAbortController abortController) {
		this.additionalParams = additionalParams;
		this.abortController = abortController;
	}

	@NotNull
	public ReportAdditionalParams getAdditionalParams() {
		return additionalParams;
	}

	@NotNull
	public UserAbortController getAbortController() {
		return abortController;
	}
}

package com.calnolio.sarah.shared.container.report;

import org.jetbrains.annotations.NotNull;

/**
 * The result of a report run that failed: the message of the failure.
 */
public class ExceptionReportResultContainer extends ReportResultContainer {

	private static final long serialVersionUID = 1L;

	private final String message;
	private final String exceptionClassName;

	public ExceptionReportResultContainer(@NotNull Throwable exception) {
		this.message = String.valueOf(exception.getMessage());
		this.exceptionClassName = exception.getClass().getName();
	}

	@NotNull
	public String getMessage() {
		return message;
	}

	@NotNull
	public String getExceptionClassName() {
		return exceptionClassName;
	}

	@Override
	public boolean isSuccessful() {
		return false;
	}
}

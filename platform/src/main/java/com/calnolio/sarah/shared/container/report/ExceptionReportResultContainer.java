package com.calnolio.sarah.shared.container.report;

import com.calnolio.lisa.util.interrupt.UserAbortedException;

import org.jetbrains.annotations.NotNull;

/**
 * The result of a report run that failed: the message of the failure.
 */
public class ExceptionReportResultContainer extends ReportResultContainer {

	private static final long serialVersionUID = 1L;

	/** Error code: the report failed. */
	public static final int GENERAL_EXCEPTION = 1;
	/** Error code: the user aborted the report; no error to show. */
	public static final int USER_ABORT_EXCEPTION = 2;

	private final String message;
	private final String exceptionClassName;
	private final Exception exception;
	private final int errorcode;

	public ExceptionReportResultContainer(@NotNull Throwable exception) {
		this(exception, exception instanceof UserAbortedException ? USER_ABORT_EXCEPTION : GENERAL_EXCEPTION);
	}

	public ExceptionReportResultContainer(@NotNull Throwable exception, int errorcode) {
		this.message = String.valueOf(exception.getMessage());
		this.exceptionClassName = exception.getClass().getName();
		this.exception = exception instanceof Exception ? (Exception) exception : new Exception(exception);
		this.errorcode = errorcode;
	}

	/** The failure; the abort exception for an aborted report. */
	@NotNull
	public Exception getException() {
		return exception;
	}

	public int getErrorcode() {
		return errorcode;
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

package com.calnolio.sarah.server.web.connection;

import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a response into the error response of an exception: sets the status of its error type and
 * names the exception class in a header.
 */
public class HTTPErrorResponseSupport {

	public static final String ERROR_CLASS_HEADER = "X-Error-Class";

	public enum ErrorType {
		BAD_REQUEST("400 Bad Request"),
		UNAUTHORIZED("401 Unauthorized"),
		FORBIDDEN("403 Forbidden"),
		NOT_FOUND("404 Not Found"),
		INTERNAL("500 Internal Server Error"),
		SERVICE_UNAVAILABLE("503 Service Unavailable");

		private final String status;

		ErrorType(String status) {
			this.status = status;
		}

		@NotNull
		public String getStatus() {
			return status;
		}
	}

	@NotNull
	private final ErrorType errorType;
	@NotNull
	private final Exception exception;

	public HTTPErrorResponseSupport(@NotNull ErrorType errorType, @NotNull Exception exception) {
		this.errorType = errorType;
		this.exception = exception;
	}

	/**
	 * The error support of a refused authentication: technical errors are internal errors, a
	 * blocked server is unavailable, a denied access is forbidden, everything else unauthorised.
	 */
	@NotNull
	public static HTTPErrorResponseSupport createByActionRequest(@NotNull LNAuthenticateException exception) {
		ErrorType type;
		LNAuthenticateException.ErrorType authType = exception.getErrorType();
		if (authType == LNAuthenticateException.ErrorType.TECHNICAL_ERROR) {
			type = ErrorType.INTERNAL;
		} else if (authType == LNAuthenticateException.ErrorType.SERVER_BLOCKED) {
			type = ErrorType.SERVICE_UNAVAILABLE;
		} else if (authType == LNAuthenticateException.ErrorType.ACCESS_DENIED) {
			type = ErrorType.FORBIDDEN;
		} else {
			type = ErrorType.UNAUTHORIZED;
		}
		return new HTTPErrorResponseSupport(type, exception);
	}

	@NotNull
	public ErrorType getErrorType() {
		return errorType;
	}

	public void updateHTTPResponse(@NotNull HTTPResponse response) {
		response.setStatus(errorType.getStatus());
		response.getHTTPHeader().set(ERROR_CLASS_HEADER, exception.getClass().getSimpleName());
	}
}

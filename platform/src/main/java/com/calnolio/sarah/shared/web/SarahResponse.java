package com.calnolio.sarah.shared.web;

import com.calnolio.lisa.web.shared.HTTPResponse;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to a request to the local web entrance that failed: an internal server error with the
 * failure's type and message as plain text.
 */
public class SarahResponse {

	private final Throwable failure;

	public SarahResponse(@NotNull Throwable failure) {
		this.failure = failure;
	}

	@NotNull
	public HTTPResponse createHTTPResponse() {
		HTTPResponse response = new HTTPResponse("500 Internal Server Error");
		String message = failure.getMessage();
		response.setContentTextPlain(failure.getClass().getName() + (message == null ? "" : ": " + message));
		return response;
	}
}

package com.calnolio.http;

import org.jetbrains.annotations.NotNull;

/**
 * The HTTP status codes a client tells apart; every other code is {@link #OTHER}.
 */
public enum HttpStatus {
	CONTINUE(100),
	OK(200),
	CREATED(201),
	ACCEPTED(202),
	NO_CONTENT(204),
	MOVED_PERMANENTLY(301),
	FOUND(302),
	SEE_OTHER(303),
	NOT_MODIFIED(304),
	TEMPORARY_REDIRECT(307),
	PERMANENT_REDIRECT(308),
	BAD_REQUEST(400),
	UNAUTHORIZED(401),
	FORBIDDEN(403),
	NOT_FOUND(404),
	METHOD_NOT_ALLOWED(405),
	NOT_ACCEPTABLE(406),
	REQUEST_TIMEOUT(408),
	CONFLICT(409),
	GONE(410),
	PRECONDITION_FAILED(412),
	PAYLOAD_TOO_LARGE(413),
	UNSUPPORTED_MEDIA_TYPE(415),
	TOO_MANY_REQUESTS(429),
	INTERNAL_SERVER_ERROR(500),
	NOT_IMPLEMENTED(501),
	BAD_GATEWAY(502),
	SERVICE_UNAVAILABLE(503),
	GATEWAY_TIMEOUT(504),
	/** A code not listed here; the response still tells the number. */
	OTHER(-1);

	private final int code;

	HttpStatus(int code) {
		this.code = code;
	}

	/** The numeric code; -1 for {@link #OTHER}. */
	public int getCode() {
		return code;
	}

	/** The status of the code; {@link #OTHER} for codes not listed. */
	@NotNull
	public static HttpStatus of(int code) {
		for (HttpStatus status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		return OTHER;
	}

	public boolean isSuccess() {
		return code >= 200 && code < 300;
	}
}

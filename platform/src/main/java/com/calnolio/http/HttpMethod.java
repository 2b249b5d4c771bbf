package com.calnolio.http;

/**
 * The HTTP request methods.
 */
public enum HttpMethod {
	GET,
	HEAD,
	POST,
	PUT,
	DELETE,
	OPTIONS,
	PATCH
}

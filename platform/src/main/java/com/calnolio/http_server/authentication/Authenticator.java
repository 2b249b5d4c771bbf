package com.calnolio.http_server.authentication;

import com.calnolio.http_server.HttpRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Decides whether the HTTP server passes a request on to its servlet.
 */
@FunctionalInterface
public interface Authenticator {

	boolean isAuthenticated(@NotNull HttpRequest request);

	/**
	 * Passes every request on; for servlets that authenticate their requests themselves.
	 */
	static Authenticator grant() {
		return request -> true;
	}
}

package com.calnolio.lisa.web.shared;

import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

/**
 * A parsed HTTP request of a server servlet.
 */
public interface AccessRequest {

	/**
	 * Whether the request is left out of the HTTP monitoring.
	 */
	boolean isSuppressHTTPMonitoring();

	/**
	 * The user the request names, if it names one itself.
	 */
	@Nullable
	default Name getUserName() {
		return null;
	}
}

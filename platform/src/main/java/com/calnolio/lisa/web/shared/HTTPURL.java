package com.calnolio.lisa.web.shared;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The target of an HTTP request: its path (decoded, without the leading slash) and its query.
 */
public final class HTTPURL {

	private final String url;
	private final String query;

	/** Parses a request target such as "/transit?x=1". */
	public HTTPURL(@NotNull String requestTarget) {
		int q = requestTarget.indexOf('?');
		String path = q < 0 ? requestTarget : requestTarget.substring(0, q);
		this.query = q < 0 ? null : requestTarget.substring(q + 1);
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		this.url = URLDecoder.decode(path, StandardCharsets.UTF_8);
	}

	/** The path without the leading slash, e.g. "transit". */
	@NotNull
	public String getURL() {
		return url;
	}

	/** The raw query after "?", or null. */
	@Nullable
	public String getQuery() {
		return query;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HTTPURL && ((HTTPURL) o).url.equals(url) && java.util.Objects.equals(((HTTPURL) o).query, query);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	@Override
	public String toString() {
		return "/" + url + (query == null ? "" : "?" + query);
	}
}

package com.calnolio.http_server;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.http.RHttpHeader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP request received by a server servlet.
 */
public final class HttpRequest {

	@NotNull
	private final HttpServletRequest request;
	@NotNull
	private final RHttpHeader header;

	public HttpRequest(@NotNull HttpServletRequest request) {
		this.request = request;
		Map<String, List<String>> fields = new LinkedHashMap<>();
		for (String name : Collections.list(request.getHeaderNames())) {
			fields.put(name, Collections.list(request.getHeaders(name)));
		}
		this.header = new RHttpHeader(fields);
	}

	@NotNull
	public RHttpHeader header() {
		return header;
	}

	@NotNull
	public String method() {
		return request.getMethod();
	}

	/**
	 * The path below the servlet's path, or null if there is none.
	 */
	@Nullable
	public String pathInfo() {
		return request.getPathInfo();
	}

	/**
	 * The length of the body, or -1 if it is not known.
	 */
	public long contentLength() {
		return request.getContentLengthLong();
	}

	/**
	 * The body; the caller closes it.
	 */
	@NotNull
	public RByteTunnel content() throws IOException {
		return JdkIoBridge.asYdkRByteTunnel(request.getInputStream(), "HTTP request content");
	}

	/**
	 * The parameters of the query string, decoded; a parameter given more than once keeps its
	 * first value.
	 */
	/**
	 * The query string of the URL (undecoded), or null if there is none.
	 */
	@Nullable
	public String queryString() {
		return request.getQueryString();
	}

	@NotNull
	public Properties urlProperties() {
		Properties properties = new Properties();
		String query = request.getQueryString();
		if (query == null) {
			return properties;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!properties.containsKey(key)) {
				properties.setProperty(key, value);
			}
		}
		return properties;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}

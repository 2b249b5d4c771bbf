package com.calnolio.summa.servlet.web.action;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.http.RHttpHeader;
import com.calnolio.http_server.HttpRequest;
import com.calnolio.lisa.web.shared.AccessRequest;
import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.lisa.web.shared.SessionCredentials;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP request to the action servlet: the URL properties (a property may be given several
 * times), the headers the servlet needs and the body.
 */
public class ActionAccessRequest implements AccessRequest {

	/** The URL property naming the action. */
	public static final String ACTION_PROPERTY = "action";
	/** The URL property naming the database (model). */
	public static final String DATABASE_PROPERTY = "database";

	@NotNull
	private final HttpRequest httpRequest;
	@NotNull
	private final Map<String, List<String>> urlProperties;
	@Nullable
	private final String authorization;
	@Nullable
	private final String sessionId;
	@Nullable
	private final String acceptEncoding;
	@NotNull
	private final HTTPKerberosSupport kerberosSupport;
	@Nullable
	private byte[] content;

	public ActionAccessRequest(@NotNull HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
		this.urlProperties = parseQuery(httpRequest.queryString());
		RHttpHeader header = httpRequest.header();
		this.authorization = header.firstValue("Authorization").orElse(null);
		this.sessionId = SessionCredentials.getSessionIDFromCookie(header.firstValue("Cookie").orElse(null));
		this.acceptEncoding = header.firstValue("Accept-Encoding").orElse(null);
		this.kerberosSupport = HTTPKerberosSupport.createByHTTPHeader(
				header.firstValue(HTTPKerberosSupport.NEGOTIATION_FLAGS_HEADER).orElse(null));
	}

	/**
	 * The properties of the query string in order; a property given several times has all its
	 * values.
	 */
	@NotNull
	static Map<String, List<String>> parseQuery(@Nullable String queryString) {
		Map<String, List<String>> properties = new LinkedHashMap<>();
		if (queryString == null || queryString.isEmpty()) {
			return properties;
		}
		for (String pair : queryString.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			properties.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		return properties;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * The first value of the URL property, or null if it is not given.
	 */
	@Nullable
	public String getURLPropertyValue(@NotNull String key) {
		List<String> values = urlProperties.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/**
	 * All values of the URL property in order (empty if it is not given).
	 */
	@NotNull
	public List<String> getURLPropertyValues(@NotNull String key) {
		List<String> values = urlProperties.get(key);
		return values == null ? Collections.emptyList() : Collections.unmodifiableList(values);
	}

	/**
	 * All URL properties with all their values.
	 */
	@NotNull
	public Map<String, List<String>> getURLProperties() {
		return Collections.unmodifiableMap(urlProperties);
	}

	@Nullable
	public String getAction() {
		return getURLPropertyValue(ACTION_PROPERTY);
	}

	@Nullable
	public String getDatabase() {
		return getURLPropertyValue(DATABASE_PROPERTY);
	}

	@Nullable
	public String getAuthorization() {
		return authorization;
	}

	@Nullable
	public String getSessionId() {
		return sessionId;
	}

	@Nullable
	public String getAcceptEncoding() {
		return acceptEncoding;
	}

	@NotNull
	public HTTPKerberosSupport getKerberosSupport() {
		return kerberosSupport;
	}

	/**
	 * The body of the request; it is read once and can be opened again.
	 */
	@NotNull
	public synchronized InputStream getInputStream() throws IOException {
		if (content == null) {
			content = httpRequest.contentLength() == 0 ? new byte[0] : httpRequest.content().readRemaining();
		}
		return new ByteArrayInputStream(content);
	}

	@Override
	public boolean isSuppressHTTPMonitoring() {
		return false;
	}

	@Override
	public String toString() {
		// no authorization or body in the text
		return "ActionAccessRequest{urlProperties=" + urlProperties + "}";
	}
}

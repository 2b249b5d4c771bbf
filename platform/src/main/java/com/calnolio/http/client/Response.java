package com.calnolio.http.client;

import com.calnolio.http.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to a {@link Request}: status, headers and the whole body. It holds nothing open;
 * closing it (e.g. in a try-with-resources) only drops the body.
 */
public final class Response implements AutoCloseable {

	private final int statusCode;
	@NotNull
	private final Map<String, List<String>> headers;
	private byte[] body;

	Response(int statusCode, @NotNull Map<String, List<String>> headers, @NotNull byte[] body) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
	}

	@NotNull
	public HttpStatus status() {
		return HttpStatus.of(statusCode);
	}

	public int statusCode() {
		return statusCode;
	}

	/** The first value of the header (names are compared ignoring case). */
	@NotNull
	public Optional<String> header(@NotNull String name) {
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
				return Optional.of(entry.getValue().get(0));
			}
		}
		return Optional.empty();
	}

	@NotNull
	public Map<String, List<String>> headers() {
		return Collections.unmodifiableMap(headers);
	}

	@NotNull
	public byte[] body() {
		return body.clone();
	}

	@NotNull
	public InputStream bodyAsStream() {
		return new ByteArrayInputStream(body);
	}

	@NotNull
	public String bodyAsString(@NotNull Charset charset) {
		return new String(body, charset);
	}

	@Override
	public void close() {
		body = new byte[0];
	}
}

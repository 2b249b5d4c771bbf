package com.calnolio.http.client;

import com.calnolio.http.HttpMethod;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpConnectTimeoutException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP request built step by step and sent with {@link #sendAndWait()}, e.g.
 * {@code Request.GET(uri).header("Accept", "application/json").sendAndWait()}.
 */
public final class Request {

	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(20);

	@NotNull
	private final HttpMethod method;
	@NotNull
	private final URI uri;
	private final Map<String, String> headers = new LinkedHashMap<>();
	@Nullable
	private byte[] body;
	@NotNull
	private Duration timeout = Duration.ofMinutes(2);

	private Request(@NotNull HttpMethod method, @NotNull URI uri) {
		this.method = method;
		this.uri = uri;
	}

	@NotNull
	public static Request GET(@NotNull URI uri) {
		return new Request(HttpMethod.GET, uri);
	}

	@NotNull
	public static Request POST(@NotNull URI uri) {
		return new Request(HttpMethod.POST, uri);
	}

	@NotNull
	public static Request of(@NotNull HttpMethod method, @NotNull URI uri) {
		return new Request(method, uri);
	}

	/** Sets a header; a later call with the same name replaces the value. */
	@NotNull
	public Request header(@NotNull String name, @NotNull String value) {
		headers.put(name, value);
		return this;
	}

	@NotNull
	public Request body(@NotNull byte[] content) {
		this.body = content.clone();
		return this;
	}

	/** The longest wait for the answer after connecting. */
	@NotNull
	public Request timeout(@NotNull Duration timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * Sends the request and waits for the whole answer.
	 *
	 * @throws ClientException if the server can't be reached, the request fails or the thread is interrupted
	 */
	@NotNull
	public Response sendAndWait() throws ClientException {
		HttpClient client = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT)
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofByteArray(body);
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(timeout).method(method.name(), publisher);
		headers.forEach(builder::header);
		try {
			HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
			return new Response(response.statusCode(), response.headers().map(), response.body());
		} catch (ConnectException | HttpConnectTimeoutException e) {
			throw new ClientException(ClientException.Reason.CONNECT_FAILED, "can't connect to " + uri, e);
		} catch (IOException | IllegalArgumentException e) {
			throw new ClientException(ClientException.Reason.REQUEST_FAILED, method + " " + uri + " failed", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ClientException(ClientException.Reason.REQUEST_INTERRUPTED, method + " " + uri + " interrupted", e);
		}
	}

	@Override
	public String toString() {
		return method + " " + uri;
	}
}

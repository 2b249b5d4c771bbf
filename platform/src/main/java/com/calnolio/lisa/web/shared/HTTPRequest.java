/*
 * Parses one HTTP/1.x request from a byte stream. The request line gives the method and target,
 * header lines up to the blank line fill an HTTPHeader, and a body is read only when
 * Content-Length is present. Methods are stored as the int constants below, which index METHODS.
 * Malformed input throws IOException, which AbstractServerSocketTask treats as the end of the
 * connection.
 */
package com.calnolio.lisa.web.shared;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP/1.x request as read from a socket: method, target, header and body.
 */
public class HTTPRequest {

	public static final int GET = 1;
	public static final int POST = 2;
	public static final int HEAD = 3;
	public static final int PUT = 4;
	public static final int OPTIONS = 5;
	public static final int DELETE = 6;
	public static final int CONNECT = 7;

	/**
	 * Index 0 is null so that each constant indexes its own name and typeOf can return 0 for an
	 * unknown method.
	 */
	private static final String[] METHODS = { null, "GET", "POST", "HEAD", "PUT", "OPTIONS", "DELETE", "CONNECT" };
	/**
	 * A line may hold at most 16384 bytes before its newline, a trailing carriage return included.
	 */
	private static final int MAX_LINE = 16 * 1024;

	private final int requestType;
	private final HTTPURL httpURL;
	private final HTTPHeader header;
	private final byte[] content;

	public HTTPRequest(int requestType, @NotNull HTTPURL httpURL, @NotNull HTTPHeader header, @Nullable byte[] content) {
		this.requestType = requestType;
		this.httpURL = httpURL;
		this.header = header;
		this.content = content;
	}

	/** Reads one request; the body is read by its Content-Length (none without one). */
	@NotNull
	public static HTTPRequest read(@NotNull InputStream in) throws IOException {
		String requestLine = readLine(in);
		// Empty lines before the request line are skipped, e.g. a stray CRLF left after a previous
		// body.
		while (requestLine.isEmpty()) {
			requestLine = readLine(in);
		}
		// The line is split on single spaces and only method and target are used, so a request
		// line without an HTTP version is accepted.
		String[] parts = requestLine.split(" ");
		if (parts.length < 2) {
			throw new IOException("Bad request line: " + requestLine);
		}
		int type = typeOf(parts[0]);
		if (type == 0) {
			throw new IOException("Unknown request method: " + parts[0]);
		}
		HTTPHeader header = new HTTPHeader();
		// Header lines end at the first empty line; a line with no colon, or with a colon at its
		// start, is rejected.
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				throw new IOException("Bad header line: " + line);
			}
			header.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		byte[] content = null;
		String length = header.get("Content-Length");
		if (length != null) {
			int n;
			try {
				n = Integer.parseInt(length.trim());
			} catch (NumberFormatException e) {
				throw new IOException("Bad Content-Length: " + length, e);
			}
			if (n < 0) {
				throw new IOException("Bad Content-Length: " + length);
			}
			// readNBytes blocks until n bytes arrive or the stream ends, so fewer bytes mean the
			// peer closed early. Without Content-Length, content stays null.
			content = in.readNBytes(n);
			if (content.length < n) {
				throw new EOFException("Request body ended after " + content.length + " of " + n + " bytes");
			}
		}
		return new HTTPRequest(type, new HTTPURL(parts[1]), header, content);
	}

	private static int typeOf(String method) {
		for (int i = 1; i < METHODS.length; i++) {
			if (METHODS[i].equalsIgnoreCase(method)) {
				return i;
			}
		}
		return 0;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Reads byte by byte up to LF. ISO-8859-1 maps each byte to one char, and a trailing CR is
		// dropped, so both CRLF and a bare LF end a line.
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				throw new EOFException("Connection closed in the request header");
			}
			if (line.size() >= MAX_LINE) {
				throw new IOException("Request header line too long");
			}
			line.write(b);
		}
		String s = line.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** One of GET, POST, HEAD, PUT, OPTIONS, DELETE, CONNECT. */
	public int getRequestType() {
		return requestType;
	}

	@NotNull
	public HTTPURL getHTTPURL() {
		return httpURL;
	}

	@NotNull
	public HTTPHeader getHTTPHeader() {
		return header;
	}

	/** The body, or null if the request has none. */
	@Nullable
	public byte[] getContent() {
		return content;
	}

	@Override
	public String toString() {
		return METHODS[requestType] + " " + httpURL;
	}
}

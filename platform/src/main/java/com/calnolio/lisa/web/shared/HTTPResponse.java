/*
 * Builds an HTTP/1.1 response from a status string that must start with a number, an HTTPHeader,
 * an optional body given by an HTTPMessageContentHandler, and a keep-alive flag. write() is where
 * the header becomes bytes. It derives Content-Length and Connection from the body handler and the
 * flag, so callers set the body and flag rather than those fields.
 */
package com.calnolio.lisa.web.shared;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP response: status line (e.g. "200 OK"), header and body.
 */
public class HTTPResponse {

	private String status;
	private final HTTPHeader header = new HTTPHeader();
	private HTTPMessageContentHandler contentHandler;
	private boolean keepAliveConnection;

	/** @param status code and reason, e.g. "404 Not Found" */
	public HTTPResponse(@NotNull String status) {
		setStatus(status);
	}

	/** @param status code and reason, e.g. "404 Not Found" */
	public void setStatus(@NotNull String status) {
		// Only the part before the first space must parse as an int: "404 Not Found" passes, while
		// "OK 200" throws.
		int space = status.indexOf(' ');
		try {
			Integer.parseInt(space < 0 ? status : status.substring(0, space));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not an HTTP status: " + status, e);
		}
		this.status = status;
	}

	/** Declares how the body is encoded, e.g. "gzip"; the body must be encoded so. */
	public void setContentEncoding(@NotNull String encoding) {
		header.set("Content-Encoding", encoding);
	}

	@NotNull
	public String getStatus() {
		return status;
	}

	public int getStatusCode() {
		int space = status.indexOf(' ');
		return Integer.parseInt(space < 0 ? status : status.substring(0, space));
	}

	@NotNull
	public HTTPHeader getHTTPHeader() {
		return header;
	}

	public void setContentType(@NotNull String contentType) {
		header.set("Content-Type", contentType);
	}

	@Nullable
	public HTTPMessageContentHandler getContentHandler() {
		return contentHandler;
	}

	public void setContentHandler(@Nullable HTTPMessageContentHandler contentHandler) {
		this.contentHandler = contentHandler;
	}

	public void setContent(@NotNull byte[] content) {
		setContentHandler(new DefaultHTTPMessageContentHandler(content));
	}

	/** The text in the charset of the content type (UTF-8 if it names none). */
	public void setContent(@NotNull String content) {
		// Content-Type must be set first for its charset to apply; e.g. "text/xml;
		// charset=ISO-8859-1" encodes in ISO-8859-1, and no type gives UTF-8.
		setContent(content.getBytes(charsetOf(header.get("Content-Type"))));
	}

	public void setContentTextPlain(@NotNull String text) {
		setContentType("text/plain; charset=UTF-8");
		setContent(text.getBytes(StandardCharsets.UTF_8));
	}

	public void setContentTextHTML(@NotNull String html) {
		setContentType("text/html; charset=UTF-8");
		setContent(html.getBytes(StandardCharsets.UTF_8));
	}

	public boolean isKeepAliveConnection() {
		return keepAliveConnection;
	}

	public void setKeepAliveConnection(boolean keepAliveConnection) {
		this.keepAliveConnection = keepAliveConnection;
	}

	/**
	 * Writes the whole response as HTTP/1.1. A body of unknown length ends with the connection,
	 * so the caller must close it afterwards.
	 */
	public void write(@NotNull OutputStream out) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
		// Without a body the length counts as 0. A handler's -1 means the length is unknown and
		// leads to the Connection: close branch below.
		long length = contentHandler == null ? 0 : contentHandler.getContentLength();
		for (Map.Entry<String, List<String>> field : header.getFields().entrySet()) {
			String name = field.getKey().toLowerCase(Locale.ROOT);
			boolean contentField = name.equals("content-type") || name.equals("content-length");
			if (contentField && contentHandler == null && header.isRemoveContentFieldsIfNotSet()) {
				continue;
			}
			// A Content-Length set by hand is replaced by the handler's own length. A Connection
			// field set by hand is replaced by close when the length is unknown.
			if ((name.equals("content-length") && contentHandler != null) || (name.equals("connection") && length < 0)) {
				continue;
			}
			for (String value : field.getValue()) {
				head.append(field.getKey()).append(": ").append(value).append("\r\n");
			}
		}
		// Example: a 12-byte body gives "Content-Length: 12", while a chunked handler gives no
		// length and "Connection: close", since only the closing connection marks where its body
		// ends.
		if (contentHandler != null && length >= 0) {
			head.append("Content-Length: ").append(length).append("\r\n");
		}
		if (length < 0) {
			head.append("Connection: close\r\n");
		} else if (!header.contains("Connection")) {
			head.append("Connection: ").append(keepAliveConnection ? "keep-alive" : "close").append("\r\n");
		}
		head.append("\r\n");
		// The header text is encoded in ISO-8859-1, one byte per char; characters outside that
		// charset are replaced.
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (contentHandler != null) {
			contentHandler.writeContent(out);
		}
		out.flush();
	}

	private static Charset charsetOf(@Nullable String contentType) {
		if (contentType != null) {
			int i = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
			if (i >= 0) {
				// Takes the text after "charset=" up to the next semicolon, trimmed and without
				// quotes; e.g. 'text/plain; charset="utf-8"' gives UTF-8. An unknown or illegal
				// name throws an IllegalArgumentException subtype, which the catch turns into the
				// UTF-8 fallback.
				String name = contentType.substring(i + 8).split(";")[0].trim().replace("\"", "");
				try {
					return Charset.forName(name);
				} catch (IllegalArgumentException e) {
					// unknown charset: fall back to UTF-8
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	@Override
	public String toString() {
		return "HTTPResponse[" + status + "]";
	}
}

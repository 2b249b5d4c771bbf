/*
 * Pairs the body of an HTTP answer with its content type. The constructor is private, so
 * createTextHTMLContent is the only way to make one, and it always tags the body as UTF-8 HTML.
 */
package com.calnolio.sarah.shared.web;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The body of an HTTP answer together with its content type.
 */
public final class HTTPContent implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TEXT_HTML = "text/html; charset=UTF-8";

	@NotNull
	private final String contentType;
	@NotNull
	private final String content;

	private HTTPContent(@NotNull String contentType, @NotNull String content) {
		this.contentType = contentType;
		this.content = content;
	}

	@NotNull
	public static HTTPContent createTextHTMLContent(@NotNull String html) {
		return new HTTPContent(TEXT_HTML, html);
	}

	@NotNull
	public String getHTTPContentType() {
		return contentType;
	}

	@NotNull
	public String getHTTPContent() {
		return content;
	}

	@Override
	public String toString() {
		// For the body "<p>x</p>" this gives "text/html; charset=UTF-8: <p>x</p>".
		return contentType + ": " + content;
	}
}

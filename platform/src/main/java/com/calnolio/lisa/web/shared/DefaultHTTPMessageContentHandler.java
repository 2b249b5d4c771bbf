/*
 * Holds a whole body as a byte array whose length is known up front, so a response can state
 * Content-Length and its connection can stay open.
 */
package com.calnolio.lisa.web.shared;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A body held in memory.
 */
public class DefaultHTTPMessageContentHandler implements HTTPMessageContentHandler {

	@NotNull
	private final byte[] content;

	/**
	 * The array is stored, not copied, so changing it afterwards changes what is sent.
	 */
	public DefaultHTTPMessageContentHandler(@NotNull byte[] content) {
		this.content = content;
	}

	@Override
	public long getContentLength() {
		return content.length;
	}

	@Override
	public void writeContent(OutputStream out) throws IOException {
		out.write(content);
		out.flush();
	}
}

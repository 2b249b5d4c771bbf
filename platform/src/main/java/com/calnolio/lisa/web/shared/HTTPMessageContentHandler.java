package com.calnolio.lisa.web.shared;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body of an HTTP message.
 */
public interface HTTPMessageContentHandler {

	/**
	 * The length of the body in bytes, or -1 if it is not known in advance (chunked transfer).
	 */
	long getContentLength();

	void writeContent(OutputStream out) throws IOException;
}

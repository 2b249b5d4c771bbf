/*
 * Sink of bytes; writing a whole array writes all of it, and flush does nothing unless an
 * implementation overrides it.
 */
package com.calnolio.base.io.bytes;

import java.io.Closeable;
import java.io.IOException;

/**
 * A sink of bytes, written in order.
 */
public interface WByteTunnel extends Closeable {

	void write(byte[] buffer, int offset, int length) throws IOException;

	default void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	default void flush() throws IOException {
	}
}

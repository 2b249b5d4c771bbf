package com.calnolio.base.io.bytes;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * A source of bytes, read in order.
 */
public interface RByteTunnel extends Closeable {

	/**
	 * Reads up to length bytes into the buffer.
	 *
	 * @return the number of bytes read, -1 at the end
	 */
	int read(byte[] buffer, int offset, int length) throws IOException;

	/** The bytes up to the end. */
	default byte[] readRemaining() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = read(buffer, 0, buffer.length); n >= 0; n = read(buffer, 0, buffer.length)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Writes the bytes up to the end to the target. */
	default void transferRemaining(WByteTunnel target) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n = read(buffer, 0, buffer.length); n >= 0; n = read(buffer, 0, buffer.length)) {
			target.write(buffer, 0, n);
		}
	}
}

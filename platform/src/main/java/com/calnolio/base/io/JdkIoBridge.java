/*
 * Adapts JDK streams and byte tunnels to each other in both directions, each view forwarding every
 * call to the object it wraps, so closing a view closes that object. Only the tunnel made from an
 * input stream rewraps read failures, naming the stream by its description.
 */
package com.calnolio.base.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.io.bytes.WByteTunnel;

import org.jetbrains.annotations.NotNull;

/**
 * Views between the JDK's streams and byte tunnels.
 */
public final class JdkIoBridge {

	private JdkIoBridge() {
	}

	/** The stream as a tunnel; the description names it in error messages. */
	@NotNull
	public static RByteTunnel asYdkRByteTunnel(@NotNull InputStream in, @NotNull String description) {
		return new RByteTunnel() {
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				try {
					return in.read(buffer, offset, length);
				} catch (IOException e) {
					// The message joins the description with the original message, and the
					// original exception stays as the cause.
					throw new IOException("can't read " + description + ": " + e.getMessage(), e);
				}
			}

			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}

	@NotNull
	public static WByteTunnel asYdkWByteTunnel(@NotNull OutputStream out) {
		return new WByteTunnel() {
			@Override
			public void write(byte[] buffer, int offset, int length) throws IOException {
				out.write(buffer, offset, length);
			}

			@Override
			public void flush() throws IOException {
				out.flush();
			}

			@Override
			public void close() throws IOException {
				out.close();
			}
		};
	}

	@NotNull
	public static InputStream asJdkInputStream(@NotNull RByteTunnel tunnel) {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				int n;
				// A tunnel read may return 0 without reaching the end, so this retries until one
				// byte arrives or -1 signals the end.
				do {
					n = tunnel.read(one, 0, 1);
				} while (n == 0);
				// Masking gives 0 to 255, e.g. byte -1 becomes 255, so only the end yields -1.
				return n < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				// Zero length returns 0 without asking the tunnel, as InputStream requires.
				return length == 0 ? 0 : tunnel.read(buffer, offset, length);
			}

			@Override
			public void close() throws IOException {
				tunnel.close();
			}
		};
	}

	@NotNull
	public static OutputStream asJdkOutputStream(@NotNull WByteTunnel tunnel) {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// The cast keeps only the low eight bits, e.g. 0x1FF writes 0xFF.
				tunnel.write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] buffer, int offset, int length) throws IOException {
				tunnel.write(buffer, offset, length);
			}

			@Override
			public void flush() throws IOException {
				tunnel.flush();
			}

			@Override
			public void close() throws IOException {
				tunnel.close();
			}
		};
	}
}

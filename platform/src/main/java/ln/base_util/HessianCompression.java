/*
 * Writes and reads signed longs and ints as zigzag varints. The sign is folded into the lowest
 * bit, then the value goes out seven bits per byte, lowest group first, with the high bit set on
 * every byte but the last. A reader must call the read method that matches what was written. A
 * long array is written as an int length, with -1 for null, followed by its values.
 */
package ln.base_util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Compact writing of numbers for serialization: each value as a variable-length zigzag number, so
 * small values (positive or negative) take one or two bytes.
 */
public final class HessianCompression {

	private HessianCompression() {
	}

	public static void writeLong(@NotNull OutputStream out, long value) throws IOException {
		// Zigzag maps -1 to 1, 1 to 2 and -3 to 5, so small magnitudes of either sign stay short.
		long zigzag = (value << 1) ^ (value >> 63);
		while ((zigzag & ~0x7FL) != 0) {
			out.write((int) ((zigzag & 0x7F) | 0x80));
			// The unsigned shift lets the loop end even when the top bit is set, as for
			// Long.MIN_VALUE, which takes ten bytes.
			zigzag >>>= 7;
		}
		out.write((int) zigzag);
	}

	public static long readNextLong(@NotNull InputStream in) throws IOException {
		long zigzag = 0;
		// Shifts 0 to 63 allow ten bytes, the most a long needs; an eleventh continuation byte
		// means malformed input.
		for (int shift = 0; shift < 70; shift += 7) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException();
			}
			zigzag |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				// Undoes the zigzag step: 5 becomes 2 ^ -1 = -3.
				return (zigzag >>> 1) ^ -(zigzag & 1);
			}
		}
		throw new IOException("malformed number");
	}

	public static void writeInt(@NotNull OutputStream out, int value) throws IOException {
		writeLong(out, value);
	}

	public static int readNextInt(@NotNull InputStream in) throws IOException {
		long value = readNextLong(in);
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new IOException("int expected, read " + value);
		}
		return (int) value;
	}

	/**
	 * The length (-1 for null), then the values.
	 */
	public static void writeLongArray(@NotNull OutputStream out, long[] values) throws IOException {
		if (values == null) {
			writeInt(out, -1);
			return;
		}
		writeInt(out, values.length);
		for (long value : values) {
			writeLong(out, value);
		}
	}

	public static long[] readLongArray(@NotNull InputStream in) throws IOException {
		int length = readNextInt(in);
		// Any negative length, not only -1, reads back as null.
		if (length < 0) {
			return null;
		}
		long[] values = new long[length];
		for (int i = 0; i < length; i++) {
			values[i] = readNextLong(in);
		}
		return values;
	}
}

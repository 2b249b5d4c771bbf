package ln.base_io_old;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.LongConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stream helpers.
 */
public final class IOService {

	private static final IOService INSTANCE = new IOService();

	private IOService() {
	}

	public static IOService get() {
		return INSTANCE;
	}

	/**
	 * Copies the input to the output up to its end.
	 *
	 * @param closeIn whether to close the input afterwards
	 * @param closeOut whether to close the output afterwards
	 * @param progress told the number of bytes copied so far; may be null
	 * @return the number of bytes copied
	 */
	public long copyStreams(@NotNull InputStream in, @NotNull OutputStream out, boolean closeIn, boolean closeOut,
			@Nullable LongConsumer progress) throws IOException {
		long total = 0;
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				total += n;
				if (progress != null) {
					progress.accept(total);
				}
			}
			out.flush();
		} finally {
			try {
				if (closeIn) {
					in.close();
				}
			} finally {
				if (closeOut) {
					out.close();
				}
			}
		}
		return total;
	}

	/** The whole content of the file. */
	@NotNull
	public byte[] load(@NotNull java.io.File file) throws IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	/** Copies the input to the output up to its end and closes both. */
	public long copyAndCloseStreams(@NotNull InputStream in, @NotNull OutputStream out) throws IOException {
		return copyStreams(in, out, true, true, null);
	}

	/** Writes the bytes to the output and closes it. */
	public void saveAndClose(@NotNull byte[] data, @NotNull OutputStream out) throws IOException {
		try (OutputStream o = out) {
			o.write(data);
			o.flush();
		}
	}
}

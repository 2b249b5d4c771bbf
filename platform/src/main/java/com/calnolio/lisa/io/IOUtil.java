package com.calnolio.lisa.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class IOUtil {

	private IOUtil() {
	}

	/** Reads the rest of the stream as UTF-8 text; the stream is not closed. */
	@NotNull
	public static String inputStreamToString(@NotNull InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}

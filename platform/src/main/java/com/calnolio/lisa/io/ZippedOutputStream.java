package com.calnolio.lisa.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a zip archive entry by entry, each given as a whole. Closing it finishes the archive and
 * closes the underlying stream.
 */
public class ZippedOutputStream extends ZipOutputStream {

	public ZippedOutputStream(@NotNull OutputStream out) {
		super(out);
	}

	/**
	 * Adds an entry with the name and content.
	 *
	 * @throws java.util.zip.ZipException if an entry with the name was already written
	 */
	public void putEntry(@NotNull String name, @NotNull byte[] content) throws IOException {
		putNextEntry(new ZipEntry(name));
		write(content);
		closeEntry();
	}
}

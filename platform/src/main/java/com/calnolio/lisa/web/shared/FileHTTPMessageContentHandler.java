package com.calnolio.lisa.web.shared;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * A body read from a file; a temporary file can be deleted once it has been sent.
 */
public class FileHTTPMessageContentHandler implements HTTPMessageContentHandler {

	@NotNull
	private final File file;
	private final boolean deleteAfterWrite;

	public FileHTTPMessageContentHandler(@NotNull File file, boolean deleteAfterWrite) {
		this.file = file;
		this.deleteAfterWrite = deleteAfterWrite;
	}

	@Override
	public long getContentLength() {
		return file.length();
	}

	@Override
	public void writeContent(OutputStream out) throws IOException {
		try {
			Files.copy(file.toPath(), out);
			out.flush();
		} finally {
			if (deleteAfterWrite) {
				Files.deleteIfExists(file.toPath());
			}
		}
	}
}

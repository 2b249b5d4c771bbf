package com.calnolio.sarah.server.file.io;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * A file uploaded by a client: where the server stored it and the name it had on the client.
 */
public final class UploadFile {

	@NotNull
	private final File file;
	@NotNull
	private final String fileName;

	public UploadFile(@NotNull File file, @NotNull String fileName) {
		this.file = file;
		this.fileName = fileName;
	}

	@NotNull
	public File getFile() {
		return file;
	}

	/**
	 * The name of the file on the client.
	 */
	@NotNull
	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		return fileName + " (" + file + ")";
	}
}

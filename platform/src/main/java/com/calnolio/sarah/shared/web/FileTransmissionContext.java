package com.calnolio.sarah.shared.web;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A file to send to or fetch from the server: the local file, the direction and what the
 * server uses the file for.
 */
public final class FileTransmissionContext {

	@NotNull
	private final Path localFile;
	@NotNull
	private final FileTransmissionType transmissionType;
	@NotNull
	private final FileContextType contextType;

	public FileTransmissionContext(@NotNull Path localFile, @NotNull FileTransmissionType transmissionType,
			@NotNull FileContextType contextType) {
		this.localFile = Objects.requireNonNull(localFile);
		this.transmissionType = Objects.requireNonNull(transmissionType);
		this.contextType = Objects.requireNonNull(contextType);
	}

	@NotNull
	public Path getLocalFile() {
		return localFile;
	}

	@NotNull
	public FileTransmissionType getTransmissionType() {
		return transmissionType;
	}

	@NotNull
	public FileContextType getContextType() {
		return contextType;
	}

	@Override
	public String toString() {
		return transmissionType + " " + localFile + " (" + contextType + ")";
	}
}

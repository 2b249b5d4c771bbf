package com.calnolio.lisa.io.temporary;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A temporary directory handed out by a temp dir manager; files created in it are removed with it.
 */
public final class TempDir {

	@NotNull
	private final Path path;

	public TempDir(@NotNull Path path) {
		this.path = Objects.requireNonNull(path, "path");
	}

	/**
	 * The directory in the file system.
	 */
	@NotNull
	public Path getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TempDir other && path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return "TempDir[" + path + "]";
	}
}

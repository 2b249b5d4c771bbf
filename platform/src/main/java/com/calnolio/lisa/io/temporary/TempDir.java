package com.calnolio.lisa.io.temporary;

import java.nio.file.Path;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.JdkFileBridge;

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

	/** The directory as a directory path. */
	@NotNull
	public DirectoryPath getDirectoryPath() {
		return JdkFileBridge.toYdkDirectoryPath(path);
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

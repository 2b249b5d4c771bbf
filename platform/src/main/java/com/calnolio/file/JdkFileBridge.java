package com.calnolio.file;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

/**
 * Converts between the file and directory paths of the platform and those of the JDK.
 */
public final class JdkFileBridge {

	private JdkFileBridge() {
	}

	@NotNull
	public static Path toJdkPath(@NotNull FilePath file) {
		return Paths.get(file.getPath());
	}

	@NotNull
	public static Path toJdkPath(@NotNull DirectoryPath directory) {
		return Paths.get(directory.getPath());
	}

	@NotNull
	public static FilePath toYdkFilePath(@NotNull Path path) {
		return FilePath.of(path.toAbsolutePath().toString());
	}

	@NotNull
	public static DirectoryPath toYdkDirectoryPath(@NotNull Path path) {
		return DirectoryPath.of(path.toAbsolutePath().toString());
	}

	/** The directory at a file URI. */
	@NotNull
	public static DirectoryPath toYdkDirectoryPath(@NotNull java.net.URI uri) {
		return toYdkDirectoryPath(Paths.get(uri));
	}

	/** The file at a file URI. */
	@NotNull
	public static FilePath toYdkFilePath(@NotNull java.net.URI uri) {
		return toYdkFilePath(Paths.get(uri));
	}
}

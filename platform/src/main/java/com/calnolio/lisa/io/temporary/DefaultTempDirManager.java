package com.calnolio.lisa.io.temporary;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out temporary files and directories below one directory of the program in the system's
 * temporary directory; everything handed out is deleted when the program ends.
 */
public final class DefaultTempDirManager {

	private static final DefaultTempDirManager INSTANCE = new DefaultTempDirManager();

	private volatile Path root;

	private DefaultTempDirManager() {
	}

	@NotNull
	public static DefaultTempDirManager getInstance() {
		return INSTANCE;
	}

	private synchronized Path root() {
		if (root == null) {
			try {
				root = Files.createTempDirectory("calnolio");
			} catch (IOException e) {
				throw new UncheckedIOException("can't create the temporary directory", e);
			}
			root.toFile().deleteOnExit();
		}
		return root;
	}

	/** A new, empty file in the temporary directory. */
	@NotNull
	public TempFile createTempFile() throws IOException {
		File file = Files.createTempFile(root(), "tmp", ".tmp").toFile();
		file.deleteOnExit();
		return new TempFile(JdkFileBridge.toYdkFilePath(file.toPath()));
	}

	/** A new, empty file with the name in the directory (one handed out by createTempSubDir). */
	@NotNull
	public TempFile createTempFile(@NotNull DirectoryPath directory, @NotNull String name) throws IOException {
		Path path = JdkFileBridge.toJdkPath(directory).resolve(name);
		if (!path.normalize().startsWith(JdkFileBridge.toJdkPath(directory).normalize())) {
			throw new IllegalArgumentException("not a file name: " + name);
		}
		Files.deleteIfExists(path);
		Files.createFile(path);
		path.toFile().deleteOnExit();
		return new TempFile(FilePath.of(path.toAbsolutePath().toString()));
	}

	/** A new, empty directory in the temporary directory. */
	@NotNull
	public TempDir createTempSubDir() throws IOException {
		Path dir = Files.createTempDirectory(root(), "dir");
		dir.toFile().deleteOnExit();
		return new TempDir(dir);
	}

	/** A new, empty file with the name in the directory (one handed out by createTempSubDir). */
	@NotNull
	public TempFile createTempFile(@NotNull TempDir directory, @NotNull String name) throws IOException {
		return createTempFile(directory.getDirectoryPath(), name);
	}

	/** A new, empty file in the directory (one handed out by createTempSubDir). */
	@NotNull
	public TempFile createTempFile(@NotNull TempDir directory) throws IOException {
		File file = Files.createTempFile(directory.getPath(), "tmp", ".tmp").toFile();
		file.deleteOnExit();
		return new TempFile(JdkFileBridge.toYdkFilePath(file.toPath()));
	}

	/** A new, empty file with the name, in a new directory of its own so that equal names don't clash. */
	@NotNull
	public TempFile createTempFile(@NotNull String name) throws IOException {
		return createTempFile(createTempSubDir(), name);
	}

	/** The directory everything is created below. */
	@NotNull
	public DirectoryPath getTempDir() {
		return JdkFileBridge.toYdkDirectoryPath(Paths.get(root().toString()));
	}
}

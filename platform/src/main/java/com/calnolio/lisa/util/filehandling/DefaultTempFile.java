package com.calnolio.lisa.util.filehandling;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * A temporary file of the given name in the application's temporary folder. Each instance gets
 * its own sub folder, so files of the same name do not collide. What is left is deleted on exit.
 */
public class DefaultTempFile implements TempFile {

	private static final AtomicLong COUNTER = new AtomicLong();
	private static Path tempDir;

	private final File file;

	public DefaultTempFile(@NotNull String fileName) {
		checkName(fileName);
		File dir = new File(getTempDir().toFile(), Long.toString(COUNTER.incrementAndGet()));
		this.file = new File(dir, fileName);
	}

	/** The file of this name directly in the temporary folder, created (empty) if missing. */
	@NotNull
	public static File getOrCreateTempFile(@NotNull String fileName) throws IOException {
		checkName(fileName);
		File file = new File(getTempDir().toFile(), fileName);
		if (file.createNewFile()) {
			file.deleteOnExit();
		}
		return file;
	}

	@Override
	@NotNull
	public File getFile() {
		return file;
	}

	@Override
	public void create() throws IOException {
		File dir = file.getParentFile();
		if (!dir.isDirectory()) {
			Files.createDirectories(dir.toPath());
			dir.deleteOnExit();
		}
		if (file.createNewFile()) {
			file.deleteOnExit();
		}
	}

	@Override
	public boolean delete() {
		boolean gone = !file.exists() || file.delete();
		File dir = file.getParentFile();
		String[] left = dir.list();
		if (left != null && left.length == 0) {
			dir.delete();
		}
		return gone;
	}

	private static void checkName(String fileName) {
		if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\") || fileName.equals("..")) {
			throw new IllegalArgumentException("Not a plain file name: " + fileName);
		}
	}

	private static synchronized Path getTempDir() {
		if (tempDir == null) {
			try {
				tempDir = Files.createTempDirectory("calnolio");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			tempDir.toFile().deleteOnExit();
		}
		return tempDir;
	}

	@Override
	public String toString() {
		return file.toString();
	}
}

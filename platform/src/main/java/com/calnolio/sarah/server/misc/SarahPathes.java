package com.calnolio.sarah.server.misc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * The directories the server works in. They lie below the server directory, which is taken from
 * the system property {@value #SERVER_DIR_PROPERTY} (default: "server" in the working directory),
 * and are created on first use.
 */
public final class SarahPathes {

	public static final String SERVER_DIR_PROPERTY = "calnolio.server.dir";

	private static volatile SarahPathes instance;

	private final File serverDir;

	private SarahPathes(@NotNull File serverDir) {
		this.serverDir = serverDir;
	}

	@NotNull
	public static SarahPathes getInstance() {
		SarahPathes result = instance;
		if (result == null) {
			synchronized (SarahPathes.class) {
				if (instance == null) {
					instance = new SarahPathes(new File(System.getProperty(SERVER_DIR_PROPERTY, "server")).getAbsoluteFile());
				}
				result = instance;
			}
		}
		return result;
	}

	@NotNull
	public File getServerDir() {
		return serverDir;
	}

	/** For temporary files such as reports before they are downloaded. */
	@NotNull
	public File getTempDir() {
		return dir("temp");
	}

	/** Where the files stored with the model (templates, uploaded documents) are kept. */
	@NotNull
	public File getModelFileDir() {
		return dir("modelfiles");
	}

	private File dir(String name) {
		File dir = new File(serverDir, name);
		try {
			Files.createDirectories(dir.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException("can't create directory " + dir, e);
		}
		return dir;
	}
}

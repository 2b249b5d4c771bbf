package com.calnolio.lisa.application;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of the application on this computer (for all its users), kept in a properties file
 * in the user's home directory. Changes are written by {@link #save()}.
 */
public final class ApplicationConfig {

	private static ApplicationConfig instance;

	private final Path file;
	private final Properties properties = new Properties();

	private ApplicationConfig(@NotNull Path file) {
		this.file = file;
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// an unreadable file counts as no settings; the next save replaces it
				properties.clear();
			}
		}
	}

	/** Loaded on first use. */
	@NotNull
	public static synchronized ApplicationConfig get() {
		if (instance == null) {
			instance = new ApplicationConfig(Paths.get(System.getProperty("user.home"), ".calnolio", "application.properties"));
		}
		return instance;
	}

	@Nullable
	public synchronized String get(@NotNull String key) {
		return properties.getProperty(key);
	}

	public synchronized void set(@NotNull String key, @Nullable String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	/**
	 * Writes the settings to their file.
	 *
	 * @throws IllegalStateException when the file can't be written
	 */
	public synchronized void save() {
		try {
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				properties.store(out, null);
			}
		} catch (IOException e) {
			throw new IllegalStateException("can't save the application settings to " + file, e);
		}
	}
}

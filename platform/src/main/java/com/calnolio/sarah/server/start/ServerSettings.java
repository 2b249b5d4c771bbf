package com.calnolio.sarah.server.start;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the server starts with. Each setting is read from the system property "summa.server.KEY",
 * else from the settings file (system property "summa.server.settings", default
 * "DATA/server.properties"), else from its default. The server listens on 127.0.0.1 only.
 * Keys: port (default 8080), data (the data folder, default "summa-data" in the working
 * directory), model (the model key, default "summa"), user and password (the first user, created
 * on first start; neither has a default), healthcheck (the types of the health check plugins
 * switched on, separated by commas; by default none).
 */
public final class ServerSettings {

	public static final String HOST = "127.0.0.1";
	private static final String PREFIX = "summa.server.";

	private final Properties file;
	private final Path dataDir;

	private ServerSettings(@NotNull Path dataDir, @NotNull Properties file) {
		this.dataDir = dataDir;
		this.file = file;
	}

	/** Reads the settings file, if there is one. */
	@NotNull
	public static ServerSettings load() throws IOException {
		Path dataDir = Paths.get(System.getProperty(PREFIX + "data", "summa-data")).toAbsolutePath();
		Path settingsFile = Paths.get(System.getProperty(PREFIX + "settings", dataDir.resolve("server.properties").toString()));
		Properties file = new Properties();
		if (Files.isRegularFile(settingsFile)) {
			try (InputStream in = Files.newInputStream(settingsFile)) {
				file.load(in);
			}
		}
		String dataInFile = file.getProperty("data");
		if (System.getProperty(PREFIX + "data") == null && dataInFile != null) {
			dataDir = Paths.get(dataInFile).toAbsolutePath();
		}
		return new ServerSettings(dataDir, file);
	}

	@Nullable
	private String get(@NotNull String key) {
		String value = System.getProperty(PREFIX + key);
		if (value == null) {
			value = file.getProperty(key);
		}
		return value == null || value.isBlank() ? null : value.trim();
	}

	public int getPort() {
		String port = get("port");
		return port == null ? 8080 : Integer.parseInt(port);
	}

	@NotNull
	public Path getDataDir() {
		return dataDir;
	}

	@NotNull
	public String getModelName() {
		String model = get("model");
		return model == null ? "summa" : model;
	}

	/** How many seconds the delayed execution job waits between its runs (60 by default). */
	public int getDelayedExecutionInterval() {
		String interval = get("delayedExecutionInterval");
		return interval == null ? 60 : Integer.parseInt(interval);
	}

	/** The login name of the user created on first start; null where none is set. */
	@Nullable
	public String getFirstUserName() {
		return get("user");
	}

	/**
	 * The types of the health check plugins switched on (key healthcheck, the types separated by
	 * commas, e.g. "SummaDatabase"); by default none.
	 */
	@NotNull
	public Set<String> getEnabledHealthChecks() {
		String types = get("healthcheck");
		Set<String> result = new HashSet<>();
		if (types != null) {
			for (String type : types.split(",")) {
				if (!type.isBlank()) {
					result.add(type.trim());
				}
			}
		}
		return result;
	}

	/** The password of the user created on first start; null where none is set. */
	@Nullable
	public String getFirstUserPassword() {
		return get("password");
	}
}

package com.calnolio.sarah.client.config;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of the client installation, read once from system properties:
 * <ul>
 * <li>{@code calnolio.client.httpHost} – the web address of the server (default http://localhost:8080)</li>
 * <li>{@code calnolio.client.linkCreationAllowed} – whether the user may create desktop shortcuts (default true)</li>
 * <li>{@code calnolio.client.loggerConfig} – the logging configuration file of the client</li>
 * <li>{@code https.proxyHost}/{@code https.proxyPort} (or the http ones) – the proxy for outside services</li>
 * </ul>
 */
public final class SarahClientConfig {

	/** The address of the server's web endpoints. */
	public static final class HttpHost {

		@NotNull
		private final String url;

		HttpHost(@NotNull String url) {
			this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		}

		/** The address, e.g. "http://server:8080", without a trailing slash. */
		@NotNull
		public String getURL() {
			return url;
		}

		@Override
		public String toString() {
			return url;
		}
	}

	private static final SarahClientConfig INSTANCE = new SarahClientConfig();

	@NotNull
	private final HttpHost httpHost;
	private final boolean linkCreationAllowed;
	@Nullable
	private final File loggerConfig;

	private SarahClientConfig() {
		httpHost = new HttpHost(System.getProperty("calnolio.client.httpHost", "http://localhost:8080"));
		linkCreationAllowed = Boolean.parseBoolean(System.getProperty("calnolio.client.linkCreationAllowed", "true"));
		String logger = System.getProperty("calnolio.client.loggerConfig");
		loggerConfig = logger == null || logger.isEmpty() ? null : new File(logger);
	}

	@NotNull
	public static SarahClientConfig getSarahClientConfigInstance() {
		return INSTANCE;
	}

	@NotNull
	public HttpHost getHttpHost() {
		return httpHost;
	}

	/** Whether the installation allows the user to create shortcuts. */
	public boolean isLinkCreationAllowed() {
		return linkCreationAllowed;
	}

	/** Whether the operating system supports creating shortcuts (desktop links exist on Windows only). */
	public boolean systemAllowsLinkCreation() {
		return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows");
	}

	/** The logging configuration file of the client; null when the default is used. */
	@Nullable
	public File getSlfLoggerConfig() {
		return loggerConfig;
	}

	/** The proxy for services outside the installation (e.g. licence activation); {@link Proxy#NO_PROXY} if none is set. */
	@NotNull
	public Proxy getLnProxyConfig() {
		String host = System.getProperty("https.proxyHost", System.getProperty("http.proxyHost"));
		if (host == null || host.isEmpty()) {
			return Proxy.NO_PROXY;
		}
		String port = System.getProperty("https.proxyPort", System.getProperty("http.proxyPort", "8080"));
		int portNumber;
		try {
			portNumber = Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			portNumber = 8080;
		}
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, portNumber));
	}
}

/*
 * Holds the HTTP and HTTPS port numbers and whether HTTPS is on, as an immutable value fixed at
 * construction, which accepts any int without range checks.
 */
package com.calnolio.sarah.server.config.port;

/**
 * The ports the server listens on.
 */
public final class PortsConfig {

	private final int httpPort;
	private final int httpsPort;
	private final boolean httpsEnabled;

	public PortsConfig(int httpPort, int httpsPort, boolean httpsEnabled) {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.httpsEnabled = httpsEnabled;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public boolean isHttpsEnabled() {
		return httpsEnabled;
	}

	@Override
	public String toString() {
		// For example, ports 8080 and 8443 with HTTPS off give PortsConfig{http=8080, https=8443
		// disabled}.
		return "PortsConfig{http=" + httpPort + ", https=" + httpsPort + (httpsEnabled ? " enabled" : " disabled") + "}";
	}
}

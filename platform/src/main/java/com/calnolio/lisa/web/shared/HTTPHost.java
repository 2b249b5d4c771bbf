/*
 * Holds a checked HTTP or HTTPS server address and builds its base URL. Equality and hashing use
 * all three parts, so it can serve as a map key.
 */
package com.calnolio.lisa.web.shared;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An HTTP server address: protocol, host name and port.
 */
public final class HTTPHost {

	private final String protocol;
	private final String hostName;
	private final int port;

	public HTTPHost(@NotNull String protocol, @NotNull String hostName, int port) {
		// The protocol is lower-cased before the check and stored that way, so "HTTPS" and "https"
		// give equal hosts. The host name is kept as given, so equality on it is case-sensitive.
		String p = protocol.toLowerCase(Locale.ROOT);
		if (!p.equals("http") && !p.equals("https")) {
			throw new IllegalArgumentException("Not an HTTP protocol: " + protocol);
		}
		// Only ports 1 to 65535 are accepted; 0 and negative ports throw.
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("Bad port: " + port);
		}
		this.protocol = p;
		this.hostName = hostName;
		this.port = port;
	}

	@NotNull
	public String getProtocol() {
		return protocol;
	}

	@NotNull
	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	/** The base URL, e.g. "https://server:8443". */
	@NotNull
	public String getURL() {
		return protocol + "://" + hostName + ":" + port;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HTTPHost && ((HTTPHost) o).protocol.equals(protocol) && ((HTTPHost) o).hostName.equals(hostName)
				&& ((HTTPHost) o).port == port;
	}

	@Override
	public int hashCode() {
		return Objects.hash(protocol, hostName, port);
	}

	@Override
	public String toString() {
		return getURL();
	}
}

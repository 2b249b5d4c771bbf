/*
 * Wraps one server URL as an immutable value; two instances are equal exactly when their URL
 * strings are equal, and the hash code follows the URL.
 */
package com.calnolio.summa.shared.container.eric;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where the tax filing server of a taxonomy configuration is reached.
 */
public final class EricServerConfigContainer implements Serializable {

	private final String serverURL;

	public EricServerConfigContainer(String serverURL) {
		// Fails at construction on null, so equals and hashCode can always use the URL.
		this.serverURL = Objects.requireNonNull(serverURL);
	}

	public String getServerURL() {
		return serverURL;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EricServerConfigContainer && ((EricServerConfigContainer) o).serverURL.equals(serverURL);
	}

	@Override
	public int hashCode() {
		return serverURL.hashCode();
	}
}

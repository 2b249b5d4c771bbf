package com.calnolio.lisa.license.legacy.activation;

import com.calnolio.lisa.license.legacy.LicenseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the activation service for the code of a request; run it in a wait dialog and read
 * {@link #getOccurredException()} afterwards. No activation service is reachable from this
 * client, so every run ends with a LicenseException: nothing is activated.
 */
public class ActivationTask implements Runnable {

	private final ActivationCodeRequest request;
	private final Object proxyConfig;
	private volatile Exception occurredException;

	public ActivationTask(@NotNull ActivationCodeRequest request, @Nullable Object proxyConfig) {
		this.request = request;
		this.proxyConfig = proxyConfig;
	}

	@Override
	public void run() {
		occurredException = new LicenseException("Die Aktivierung von " + request.getSerial()
				+ " ist nicht möglich: kein Aktivierungsdienst erreichbar"
				+ (proxyConfig == null ? "." : " (Proxy: " + proxyConfig + ")."));
	}

	/** The failure of the last run, or null if it succeeded or has not run. */
	@Nullable
	public Exception getOccurredException() {
		return occurredException;
	}
}

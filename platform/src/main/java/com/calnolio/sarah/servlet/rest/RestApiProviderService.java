package com.calnolio.sarah.servlet.rest;

import com.calnolio.sarah.server.license.LicenseController;

import org.glassfish.jersey.server.ResourceConfig;
import org.jetbrains.annotations.NotNull;

/**
 * A REST API of the server, loaded as a service and served under its name and version.
 */
public interface RestApiProviderService {

	@NotNull
	String getName();

	int getVersion();

	@NotNull
	ResourceConfig getResourceConfig();

	/**
	 * Whether the API may be served; by default only when the server has a licence.
	 */
	default boolean isLicensed() {
		return LicenseController.isLicenseAvailable();
	}
}

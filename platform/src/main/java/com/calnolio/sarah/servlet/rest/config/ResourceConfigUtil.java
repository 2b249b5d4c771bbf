package com.calnolio.sarah.servlet.rest.config;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.jetbrains.annotations.NotNull;

/**
 * The common configuration of the server's REST APIs.
 */
public final class ResourceConfigUtil {

	private ResourceConfigUtil() {
	}

	/**
	 * A new configuration with the settings all APIs share: no generated API description, and
	 * errors are answered without the server's own error page.
	 */
	@NotNull
	public static ResourceConfig getDefaultResourceConfig() {
		return new ResourceConfig()
				.property(ServerProperties.WADL_FEATURE_DISABLE, true)
				.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
	}
}

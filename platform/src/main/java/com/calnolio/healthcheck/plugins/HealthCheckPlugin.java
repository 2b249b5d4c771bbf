package com.calnolio.healthcheck.plugins;

import java.util.Optional;

import ln.base_data.i18n.UIText;

/**
 * A source of health check data, loaded as a service. The user enables or disables each plugin.
 */
public interface HealthCheckPlugin<T> {

	boolean isEnabled();

	void setIsEnabled(boolean enabled);

	/** The key of the kind of data the plugin sends. */
	String getType();

	UIText getDisplayName();

	UIText getDescription();

	/** The version of the data format. */
	int getVersion();

	/**
	 * The data to send, or empty if there is none at the moment.
	 */
	Optional<T> generateHealthCheckData();
}

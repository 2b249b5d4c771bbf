package com.calnolio.app_descriptor;

/**
 * Where an app is offered in the client.
 */
public enum AppIntegrationType {
	/** Runs as an assistant of a consolidated financial statement. */
	CONSOLIDATION_ASSISTANT,
	/** Opens as a workspace of its own. */
	WORKSPACE
}

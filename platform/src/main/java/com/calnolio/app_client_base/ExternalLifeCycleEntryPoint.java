package com.calnolio.app_client_base;

/**
 * The entry point of an app whose life the frame around it runs: shown (active) or hidden, and
 * whether it edits.
 */
public interface ExternalLifeCycleEntryPoint {

	void activate();

	void deactivate();

	void enterEditMode();
}

package com.calnolio.fi_app_integration;

/**
 * Lets an app component ask the frame around it to enter edit mode.
 */
@FunctionalInterface
public interface EditModeCallback {

	void requestEditMode();
}

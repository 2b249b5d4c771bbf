package com.calnolio.fi_app_integration;

/**
 * Where an app component is in its life: shown and working, hidden, or ended for good.
 */
public enum LifeCycleState {
	ACTIVE, INACTIVE, KILLED
}

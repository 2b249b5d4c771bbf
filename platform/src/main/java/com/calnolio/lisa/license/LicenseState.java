package com.calnolio.lisa.license;

/**
 * The state of a stored licence.
 */
public enum LicenseState {
	/** Not yet activated; may be activated. */
	ACTIVATABLE,
	/** Activated and in use. */
	ACTIVATED,
	/** Locked: nothing is granted. */
	LOCKED
}

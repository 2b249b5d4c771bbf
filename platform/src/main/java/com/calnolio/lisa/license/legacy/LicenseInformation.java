package com.calnolio.lisa.license.legacy;

/**
 * Facts about an installed licence of the older format.
 */
public final class LicenseInformation {

	private LicenseInformation() {
	}

	/** Where the activation of a licence stands. */
	public enum ActivationState {
		ACTIVATION_NOT_REQUESTED,
		ACTIVATION_REQUESTED,
		ACTIVATION_REQUEST_AGAIN
	}
}

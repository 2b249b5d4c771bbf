package com.calnolio.app_descriptor;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * How an app is licensed.
 */
public record AppLicense(@NotNull AppLicenseType licenseType) implements Serializable {

	public enum AppLicenseType {
		/** The app needs a licence of its own. */
		SINGLE_LICENSED,
		/** The app is covered by the licence of the product it belongs to. */
		INCLUDED
	}
}

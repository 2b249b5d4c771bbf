package com.calnolio.app_descriptor;

import org.jetbrains.annotations.NotNull;

public class AppDescriptor {

	private final AppLicense license;

	public AppDescriptor(@NotNull AppLicense license) {
		this.license = license;
	}

	/** How the app is licensed. */
	@NotNull
	public AppLicense getLicense() {
		return license;
	}
}

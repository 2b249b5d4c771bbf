package com.calnolio.lisa.license;

import org.jetbrains.annotations.NotNull;

/**
 * The product package a licence was sold as.
 */
public enum SoftwarePackage {
	BASIC("Basis"),
	PROFESSIONAL("Professional"),
	ENTERPRISE("Enterprise");

	private final String uiName;

	SoftwarePackage(@NotNull String uiName) {
		this.uiName = uiName;
	}

	@NotNull
	public String getUiName() {
		return uiName;
	}
}

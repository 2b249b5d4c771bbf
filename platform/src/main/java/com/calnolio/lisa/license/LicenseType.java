package com.calnolio.lisa.license;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a licence.
 */
public enum LicenseType {
	NO_LICENSE("Keine Lizenz"),
	FULL_VERSION("Vollversion"),
	EDUCATION_VERSION("Ausbildungsversion"),
	TEST_VERSION("Testversion"),
	EMPLOYEE_VERSION("Mitarbeiterversion"),
	CONSULTING_VERSION("Beraterversion"),
	PARTNER_VERSION("Partnerversion"),
	SINGLE("Einzellizenz");

	private final String displayName;

	LicenseType(@NotNull String displayName) {
		this.displayName = displayName;
	}

	@NotNull
	public String getDisplayName() {
		return displayName;
	}
}

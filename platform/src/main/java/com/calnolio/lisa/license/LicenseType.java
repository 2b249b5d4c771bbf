package com.calnolio.lisa.license;

import ln.base_data.time.period.Months;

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

	/** Whether a licence of this type (older format) runs out at a date. */
	public boolean isLegacyLicenseTypeExpirable() {
		return this != FULL_VERSION && this != CONSULTING_VERSION;
	}

	/**
	 * How long after it becomes valid a licence of this type is locked automatically; NIL for
	 * types that are not locked.
	 */
	@NotNull
	public Months getAutomaticLockTime() {
		switch (this) {
		case FULL_VERSION:
		case CONSULTING_VERSION:
			return Months.NIL;
		case PARTNER_VERSION:
		case EDUCATION_VERSION:
		case EMPLOYEE_VERSION:
			return Months.valueOf(12);
		default:
			return Months.valueOf(3);
		}
	}
}

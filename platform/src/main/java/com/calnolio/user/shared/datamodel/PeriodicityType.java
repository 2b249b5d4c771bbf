package com.calnolio.user.shared.datamodel;

/**
 * The unit of the interval after which a password must be changed.
 */
public enum PeriodicityType {
	DAYS("Tage"),
	WEEKS("Wochen"),
	MONTHS("Monate");

	private final String displayName;

	PeriodicityType(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return displayName;
	}
}

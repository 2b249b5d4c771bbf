package com.calnolio.lisa.license;

/**
 * Which software updates a licence may install.
 */
public enum SwUpdatePolicy {
	NO_UPDATES,
	BUGFIX_UPDATES,
	ALL_UPDATES
}

package com.calnolio.user.shared.datamodel;

/**
 * The kind of a user account.
 */
public enum UserType {
	STANDARD,
	ADMINISTRATOR,
	CALNOLIO_CERTIFIED_PROFESSIONAL
}

package com.calnolio.lisa.widgets.password;

/**
 * Whether a password was set, was not yet asked for, or is not wanted.
 */
public enum PasswordConfiguration {
	UNDEFINED,
	DEFINED,
	NOT_WANTED
}

package com.calnolio.lisa.web.shared;

/**
 * What to do when a login by user and password finds no session: open a new one, or refuse.
 */
public enum SessionHandlingType {
	NEW_SESSION,
	ABORT
}

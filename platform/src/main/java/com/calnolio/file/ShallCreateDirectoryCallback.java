package com.calnolio.file;

/**
 * Whether a directory that doesn't exist is created (CREATE) or the operation fails.
 */
public enum ShallCreateDirectoryCallback {
	CREATE,
	FAIL
}

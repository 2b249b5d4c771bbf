package com.calnolio.file;

/**
 * Whether a file that exists already is overwritten (OVERWRITE) or the operation fails.
 */
public enum ShallOverwriteFileCallback {
	OVERWRITE,
	FAIL
}

package com.calnolio.file;

/**
 * Whether a directory that holds something is emptied before it is written into (CLEAR) or written into as it is.
 */
public enum ShallClearDirectoryCallback {
	CLEAR,
	KEEP
}

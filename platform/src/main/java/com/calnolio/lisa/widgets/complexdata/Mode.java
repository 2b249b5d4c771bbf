package com.calnolio.lisa.widgets.complexdata;

/**
 * Whether a dialog for a value only shows it or lets the user change it.
 */
public enum Mode {
	READ,
	WRITE
}

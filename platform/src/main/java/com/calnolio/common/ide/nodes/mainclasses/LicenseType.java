package com.calnolio.common.ide.nodes.mainclasses;

/**
 * How an app is licensed, as declared in the header of its program file.
 */
public enum LicenseType {
	/** the app comes with the base licence of the product */
	INCLUDED,
	/** the app needs a licence of its own */
	SINGLE
}

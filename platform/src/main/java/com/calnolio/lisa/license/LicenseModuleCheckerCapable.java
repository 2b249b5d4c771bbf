package com.calnolio.lisa.license;

/**
 * An element that may only be used with certain licence modules.
 */
public interface LicenseModuleCheckerCapable {

	/** Throws if a licence module the element needs isn't licensed. */
	void checkLicenseModule();
}

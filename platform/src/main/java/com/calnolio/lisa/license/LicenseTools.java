package com.calnolio.lisa.license;

import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.app_descriptor.AppLicense;

import org.jetbrains.annotations.Nullable;

/**
 * Licence checks for apps.
 */
public final class LicenseTools {

	private LicenseTools() {
	}

	/**
	 * Whether the licence covers the app. An app included in the product is covered by any
	 * licence that grants modules; an app that needs a licence of its own is not covered, as a
	 * product licence names no apps. Without a licence nothing is covered.
	 */
	public static boolean isLicensed(@Nullable License license, @Nullable AppDescriptor descriptor) {
		if (license == null || descriptor == null || license.getLicenseModules().isEmpty()) {
			return false;
		}
		AppLicense appLicense = descriptor.getLicense();
		return appLicense != null && appLicense.licenseType() == AppLicense.AppLicenseType.INCLUDED;
	}
}

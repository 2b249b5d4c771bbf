package com.calnolio.lisa.license;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The text shown for a licence type.
 */
public final class UILicenseTypeConverter {

	private UILicenseTypeConverter() {
	}

	@NotNull
	public static UIText convert(@NotNull LicenseType licenseType) {
		return UIText.DE(licenseType.getDisplayName());
	}
}

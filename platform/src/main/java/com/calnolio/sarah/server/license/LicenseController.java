package com.calnolio.sarah.server.license;

import com.calnolio.lisa.license.License;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the licence the server runs under. Until a licence is installed, the server runs under
 * License.NONE, which enables no module.
 */
public final class LicenseController {

	private static final LicenseController INSTANCE = new LicenseController();

	private volatile License license;

	private LicenseController() {
	}

	@NotNull
	public static LicenseController getInstance() {
		return INSTANCE;
	}

	/** Whether a licence is installed. */
	public static boolean isLicenseAvailable() {
		return INSTANCE.license != null;
	}

	/** The installed licence; License.NONE where none is installed. */
	@NotNull
	public License getLicense() {
		License current = license;
		return current != null ? current : License.NONE;
	}

	/** Installs the licence that was checked by the licence service; null removes it. */
	public void setLicense(@Nullable License license) {
		this.license = license;
	}
}

package com.calnolio.sarah.database.model.license.legacy;

/**
 * A licence record of an old licence format. This server issues no licence files, so creating
 * the file of the record is refused.
 */
public interface LicenseNode9_0 {

	default byte[] createLicenseFile() {
		throw LicenseFileRefusal.refuse();
	}
}

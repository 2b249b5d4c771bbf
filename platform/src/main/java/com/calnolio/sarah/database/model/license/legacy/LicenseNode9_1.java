package com.calnolio.sarah.database.model.license.legacy;

/**
 * A licence record of format 9.1. Upgrading it to a newer licence is refused, as this server
 * issues no licences.
 */
public interface LicenseNode9_1 extends ActivatableLicenseNode {

	default void upgradeToLicense10() {
		throw LicenseFileRefusal.refuse();
	}
}
